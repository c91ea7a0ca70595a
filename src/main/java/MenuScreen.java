/*
 * Drives every menu-style screen from one class: the canvas's current screen id decides what enter
 * loads into menuItems, which handler onKeyPressed calls, what update does each tick and which
 * paint routine runs. enter must run before paint, because it fills menuItems, title, visibleRows
 * and the panel geometry those routines read. Key handlers change the game state in gameData and
 * call canvas.setScreen, which may build a new handler for the next screen. selected is the
 * highlighted item on option lists and the top visible line on scrolling text.
 */
import data.StoryTexts;

/**
 * Title screen, settings, instructions, about, paused menu, and end screens.
 */
public final class MenuScreen implements Screen {
    
    /**
     * Taken from entry 6 of GameData's image size tables.
     */
    private static final int titleWidth = 
            GameData.imageWidths[6];
    private static final int titleHeight = 
            GameData.imageHeights[6];
    /**
     * Subtraction binds before the shift, so this is (176 - titleWidth) >> 1: a width of 100 gives
     * 38, centring the bar on the 176-pixel screen.
     */
    private static final int titleX = 176 - titleWidth >> 1;
    
    private GameCanvas canvas;
    private GameData gameData;
    
    /**
     * Counts update calls. Screen 1 uses it as a timeout, screen 2 wraps it every 30 ticks to
     * blink its prompt, and paintMainMenu derives the arrow bob from it.
     */
    private int ticks = 0;

    private String[] menuItems;
    private String[] values;
    private String title;

    /**
     * -9999 marks that no key is held; update only replays a key while another code is stored.
     */
    private int heldKey = -9999;
    /**
     * Reloaded to 2 on every press, so a held key repeats once every two update calls on screens
     * that auto-repeat.
     */
    private int repeatTimer;
    /**
     * Highlighted item on option lists and top visible line on scrolling text; paintScrollList
     * pulls it back into range.
     */
    private int selected = 0;

    /**
     * panelY and panelHeight are computed in enter from visibleRows.
     */
    private int panelY;
    private int panelHeight;
    private int visibleRows;

    public MenuScreen(GameCanvas canvas, GameData gameData) {
        this.canvas = canvas;
        this.gameData = gameData;
    }
    
    public final void stopMusic() {
        Sound.stop();
    }
    
    /**
     * Picks the track for the current screen: 0 for the title menu, 1 for screen 9 and 2 for
     * screens 10 to 12; other screens leave the music unchanged.
     */
    public final void startStateMusic() {
        switch (this.canvas.getScreenId()) {
            case 3:
                Sound.play(0, false);
                break;
            case 9:
                Sound.play(1, false);
                break;
            case 10:
            case 11:
            case 12:
                Sound.play(2, false);
                break;
        }
    }
    
    /**
     * Screens 0, 2, 3 and 13 do not set visibleRows, so the panel size uses its current value, 0
     * on a fresh instance; their painters do not use panelY or panelHeight.
     */
    public final void enter() {
        switch (this.canvas.getScreenId()) {
            case 0:
                this.menuItems = new String[]{"enable sound?"};
                break;
            case 2:
                this.menuItems = new String[]{"press any key"};
                break;
            case 3:
                if (this.gameData.getState() == 2) {
                    // State 2 adds resume game at the top, which shifts every other item down one;
                    // handleMenuKey matches items by text, so it works on either list.
                    this.menuItems = new String[]{"resume game", "new game", "load game", "settings", "instructions", "about"};
                } else {
                    this.menuItems = new String[]{"new game", "load game", "settings", "instructions", "about"};
                }
                break;
            case 4:
                this.title = "settings";
                this.menuItems = new String[]{"sound", "vibration"};
                this.values = new String[this.menuItems.length];
                // Text screens wrap to 130 pixels and show at most 15 lines at once, with
                // paintScrollList adding a scrollbar when there are more.
                this.visibleRows = min(this.menuItems.length, 15);
                break;
            case 5:
                this.title = "instructions";
                this.menuItems = GameData.font.wrap(
                        StoryTexts.helpText.toCharArray(), 130);
                this.visibleRows = min(this.menuItems.length, 15);
                break;
            case 6:
                this.title = "about";
                this.menuItems = GameData.font.wrap(
                        "acmesoft\nx-mirror\nv.1.0.0\n\nprogram by acmesoft.\n(c) acmesoft 2006.\nall rights reserved.".toCharArray(), 
                        130);
                this.visibleRows = min(this.menuItems.length, 15);
                break;
            case 7:
                this.title = "new game";
                this.menuItems = GameData.font.wrap(
                        "this will erase the saved game. are you sure?".toCharArray(), 
                        130);
                this.visibleRows = min(this.menuItems.length, 15);
                break;
            case 8:
                this.title = "load game";
                this.menuItems = GameData.font.wrap(
                        "you do not have any save, a new game will be started.".toCharArray(), 
                        130);
                this.visibleRows = min(this.menuItems.length, 15);
                break;
            case 9:
                this.title = "the end";
                this.menuItems = GameData.font.wrap(
                        StoryTexts.loseMessage.toCharArray(), 
                        120);
                // End screens use a fixed 5-line window, which gives panelHeight 63, the height
                // paintEndScreen draws its panel with.
                this.visibleRows = 5;
                Sound.play(1, false);
                break;
            case 10:
                this.title = "the end";
                this.menuItems = GameData.font.wrap(
                        StoryTexts.queenDefeatedEnding.toCharArray(), 
                        120);
                this.visibleRows = 5;
                Sound.play(2, false);
                break;
            case 11:
                this.title = "the end";
                this.menuItems = GameData.font.wrap(
                        StoryTexts.queenDeadEnding.toCharArray(), 
                        120);
                this.visibleRows = 5;
                Sound.play(2, false);
                break;
            case 12:
                this.title = "game over";
                this.menuItems = GameData.font.wrap(
                        StoryTexts.queenWonEnding.toCharArray(), 
                        120);
                this.visibleRows = 5;
                Sound.play(2, false);
                break;
            case 13:
                this.title = "paused";
                this.menuItems = new String[]{"resume game", "settings", "back to title"};
                break;
        }
        // Example: 5 visible rows give 5*11 + 10 - 2 = 63, and panelY is (208 - 63) >> 1 = 72,
        // centring the panel on the 208-pixel screen.
        this.panelHeight = this.visibleRows * 11 + 10 - 2;
        this.panelY = 208 - this.panelHeight >> 1;
    }

    /**
     * Clears the canvas input and the held key so this handler stops replaying a key once it is
     * replaced or re-entered.
     */
    public final void stop() {
        this.canvas.getInput().clear();
        this.heldKey = -9999;
    }

    public final void update() {
        this.ticks += 1;
        switch (this.canvas.getScreenId()) {
            case 1:
                // The splash screen moves on after 30 ticks unless a key press does it first.
                if (this.ticks > 30) {
                    this.canvas.setScreen((byte) 2);
                }
                break;
            case 2:
                // Keeps ticks in 0 to 29 for the blinking prompt in paintPressAnyKey.
                this.ticks %= 30;
                break;
            // These screens never auto-repeat, so every move through their lists needs a fresh
            // press.
            case 3:
            case 4:
            case 13:
                break;
            default:
                // key auto-repeat while a key is held
                if (this.heldKey != -9999 && this.repeatTimer > 0) {
                    this.repeatTimer -= 1;
                    if (this.repeatTimer == 0) {
                        onKeyPressed(this.heldKey);
                    }
                }
                break;
        }
    }

    public final void onKeyReleased(int key) {
        this.heldKey = -9999;
    }

    public final void onKeyPressed(int key) {
        // The key is stored before dispatch so update can replay it; replays re-enter here and
        // reset the timer.
        this.heldKey = key;
        this.repeatTimer = 2;
        switch (this.canvas.getScreenId()) {
            case 3:
                this.handleMenuKey(key);
                break;
            case 4:
                this.handleSettingsKey(key);
                break;
            case 5:
            case 6:
                this.handleInstructionsKey(key);
                break;
            case 7:
            case 8:
                this.handleNewGameKey(key);
                break;
            case 9:
            case 10:
            case 11:
            case 12:
                this.handleEndingKey(key);
                break;
            case 13:
                this.handlePausedKey(key);
                break;
            case 0:
                this.handleSoundPromptKey(key);
                break;
            case 2:
                // Any key on the press-any-key screen starts the title track and opens the title
                // menu.
                Sound.play(0, false);
                this.canvas.setScreen((byte) 3);
                break;
            case 1:
                this.canvas.setScreen((byte) 2);
                break;
        }
    }

    private void handlePausedKey(int key) {
        switch (key) {
            // -7 resumes just as the resume item does: state 3 makes setScreen re-enter the
            // existing map screen instead of building one.
            case -7:
                this.gameData.setState((byte) 3);
                this.canvas.setScreen((byte) 14);
                break;
            case -6:
            case -5:
            case '5':
                if (this.menuItems[this.selected].equals("resume game")) {
                    this.gameData.setState((byte) 3);
                    this.canvas.setScreen((byte) 14);
                } else {
                    if (this.menuItems[this.selected].equals("settings")) {
                        // State 8 marks settings opened from pause; handleSettingsKey checks it to
                        // return to the map and paintSettings to skip the full background.
                        this.gameData.setState((byte) 8);
                        this.canvas.setScreen((byte) 4);
                    } else {
                        // Going back to the title leaves the game state unchanged.
                        if (this.menuItems[this.selected].equals("back to title")) {
                            this.canvas.setScreen((byte) 3);
                            Sound.play(0, false);
                        }
                    }
                }
                break;
            case -2:
            case '8':
                // Lists on this screen stop at either end instead of wrapping.
                if (this.selected < this.menuItems.length - 1) {
                    this.selected += 1;
                }
                break;
            case -1:
            case '2':
                if (this.selected > 0) {
                    this.selected -= 1;
                }
                break;
        }
    }

    private void handleSoundPromptKey(int key) {
        switch (key) {
            // -6 goes with the yes label drawn on the left and enables sound; -7 goes with no on
            // the right and disables it. Both lead to the splash screen.
            case -7:
                Sound.set(false);
                this.canvas.setScreen((byte) 1);
                break;
            case -6:
                Sound.set(true);
                this.canvas.setScreen((byte) 1);
                break;
        }
    }

    private void handleMenuKey(int key) {
        switch (key) {
            case -7:
                // -7, drawn as exit, quits through the canvas.
                this.canvas.quit();
                break;
            case -6:
            case -5:
            case '5':
                if (this.menuItems[this.selected].equals("resume game")) {
                    this.gameData.setState((byte) 3);
                    this.canvas.setScreen((byte) 14);
                } else {
                    if (this.menuItems[this.selected].equals("new game")) {
                        // With a save present, new game first asks for confirmation on screen 7;
                        // without one it resets and starts at once. State 0 makes setScreen build
                        // a fresh map screen.
                        if (this.gameData.hasSave) {
                            this.canvas.setScreen((byte) 7);
                        } else {
                            this.gameData.resetGame();
                            this.gameData.setState((byte) 0);
                            this.canvas.setScreen((byte) 14);
                        }
                    } else {
                        if (this.menuItems[this.selected].equals("load game")) {
                            // Without a save, load game shows screen 8, whose confirm starts a new
                            // game through handleNewGameKey.
                            if (this.gameData.hasSave) {
                                this.gameData.loadGame();
                                this.gameData.setState((byte) 0);
                                this.canvas.setScreen((byte) 14);
                            } else {
                                this.canvas.setScreen((byte) 8);
                            }
                        } else {
                            if (this.menuItems[this.selected].equals("settings")) {
                                this.canvas.setScreen((byte) 4);
                            } else {
                                if (this.menuItems[this.selected].equals("instructions")) {
                                    this.canvas.setScreen((byte) 5);
                                } else {
                                    if (this.menuItems[this.selected].equals("about")) {
                                        this.canvas.setScreen((byte) 6);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            case -2:
            case '8':
                // The title menu wraps around: with 5 items, down from 4 gives 0, and up from 0
                // gives (0 + 5 - 1) % 5 = 4.
                this.selected = (this.selected + 1) % this.menuItems.length;
                break;
            case -1:
            case '2':
                this.selected = (this.selected + this.menuItems.length - 1) % this.menuItems.length;
        }
    }

    private void handleSettingsKey(int key) {
        switch (key) {
            case -7:
                // Returning from a settings screen opened from pause sets state 2, so setScreen
                // reuses the existing map screen instead of building one.
                if (this.gameData.getState() == 8) {
                    this.gameData.setState((byte) 2);
                    this.canvas.setScreen((byte) 14);
                } else {
                    this.canvas.setScreen((byte) 3);
                }
                break;
            case -6:
            case -5:
            case '5':
                switch (this.selected) {
                    case 0:
                        // Turning sound on restarts the title track only when state is not 8, that
                        // is, not when settings was opened from pause.
                        Sound.set(!Sound.isOn());
                        if (Sound.isOn() && 
                            this.gameData.getState() != 8) {
                            Sound.play(0, false);
                        }
                        break;
                    case 1:
                        Sound.setVibration(!Sound.isVibration());
                        // Turning vibration on vibrates once straight away.
                        if (Sound.isVibration()) {
                            Sound.vibrate();
                        }
                        break;
                }
                break;
            case -2:
            case '8':
                if (this.selected < this.menuItems.length - 1) {
                    this.selected += 1;
                }
                break;
            case -1:
            case '2':
                if (this.selected > 0) {
                    this.selected -= 1;
                }
                break;
        }
    }

    /**
     * Up and down move the top visible line; paintScrollList limits it to the last full page.
     */
    private void handleInstructionsKey(int key) {
        switch (key) {
            case -7:
                this.canvas.setScreen((byte) 3);
                break;
            case -1:
            case '2':
                if (this.selected > 0) {
                    this.selected -= 1;
                }
                break;
            case -2:
            case '8':
                if (this.selected < this.menuItems.length - 1) {
                    this.selected += 1;
                }
                break;
        }
    }

    /**
     * Screens 7 and 8 share this handler.
     */
    private void handleNewGameKey(int key) {
        switch (key) {
            case -7:
                this.canvas.setScreen((byte) 3);
                break;
            case -6:
            case -5:
            case '5':
                // Confirming always resets and starts a new game, on screen 8 too, where the
                // message says no save exists.
                this.gameData.resetGame();
                this.gameData.setState((byte) 0);
                this.canvas.setScreen((byte) 14);
                break;
            case -1:
            case '2':
                if (this.selected > 0) {
                    this.selected -= 1;
                }
                break;
            case -2:
            case '8':
                if (this.selected < this.menuItems.length - 1) {
                    this.selected += 1;
                }
                break;
        }
    }

    /**
     * Endings have no back key: only a confirm key leaves, returning to the title with its track.
     */
    private void handleEndingKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case '5':
                this.canvas.setScreen((byte) 3);
                Sound.play(0, false);
                break;
            case -1:
            case '2':
                if (this.selected > 0) {
                    this.selected -= 1;
                }
                break;
            case -2:
            case '8':
                if (this.selected < this.menuItems.length - 1) {
                    this.selected += 1;
                }
                break;
        }
    }

    public final void paint(Renderer gfx) {
        switch (this.canvas.getScreenId()) {
            case 0:
                this.paintSoundPrompt(gfx);
                break;
            case 1:
                paintSplash(gfx);
                break;
            case 2:
                this.paintPressAnyKey(gfx);
                break;
            case 3:
                this.paintMainMenu(gfx);
                break;
            case 4:
                this.paintSettings(gfx);
                break;
            case 5:
            case 6:
                this.paintInstructions(gfx);
                break;
            case 7:
            case 8:
                this.paintConfirm(gfx);
                break;
            case 9:
            case 10:
            case 11:
            case 12:
                this.paintEndScreen(gfx);
                break;
            case 13:
                this.paintPaused(gfx);
                break;
        }
    }

    /**
     * Clears to black and centres image 105 using size entry 6, the same entry titleX uses.
     */
    private void paintSoundPrompt(Renderer gfx) {
        gfx.setColor(0);
        gfx.fillRect(0, 0, 176, 208);
        gfx.drawImage(105, 
                176 - GameData.imageWidths[6] >> 1, 
                208 - GameData.imageHeights[6] >> 1);
        GameData.labelFont.drawString(gfx, 88, 101, this.menuItems[0], (byte) 1);
        this.paintSoftKeys(gfx, "yes", "no");
    }

    private static void paintSplash(Renderer gfx) {
        gfx.setColor(16777215);
        gfx.fillRect(0, 0, 176, 208);
        gfx.drawImage(3, 
                176 - gfx.getImageWidth(3) >> 1, 
                208 - gfx.getImageHeight(3) >> 1);
    }

    private void paintPressAnyKey(Renderer gfx) {
        gfx.drawImage(4, 0, 0);
        // The prompt is drawn for ticks 0 to 20 and hidden for 21 to 29, so it blinks on a 30-tick
        // cycle.
        if (this.ticks <= 20) {
            GameData.font.drawString(gfx, 88, 163, this.menuItems[0], 
                    (byte) 1);
        }
    }

    private void paintMainMenu(Renderer gfx) {
        gfx.drawImage(4, 0, 0);
        gfx.drawImage(105, titleX, 156);
        // Only the selected item is shown, centred horizontally on the bar drawn at y 156.
        GameData.labelFont.drawString(gfx, 88, 
                156 + (titleHeight - 9 >> 1) + 2, 
                this.menuItems[this.selected], (byte) 1);
        int selectorX = 176 - GameData.imageWidths[0] >> 1;
        // Switches between 3 and 4 every 15 ticks: tick 14 gives 3 + 28/30 % 2 = 3, tick 15 gives
        // 4 and tick 30 gives 3 + 2 % 2 = 3. The two arrow images move apart and back by that
        // amount.
        int bobOffset = 3 + this.ticks * 2 / 30 % 2;
        gfx.drawImage(99, selectorX, 156 - bobOffset - 
                GameData.imageHeights[0]);
        gfx.drawImage(100, selectorX, 
                156 + titleHeight + bobOffset);
        this.paintSoftKeys(gfx, "select", "exit");
    }

    private void paintSettings(Renderer gfx) {
        // When settings was opened from pause (state 8), the full background image is not drawn,
        // only the panel and its text.
        if (this.gameData.getState() != 8) {
            gfx.drawImage(4, 0, 0);
        }
        this.gameData.drawPanel(gfx, 13, this.panelY, 150, 
                this.panelHeight, (byte) 0, this.title);
        // Values are re-read from Sound on every paint, so a toggle shows on the next frame.
        this.values[0] = Sound.isOn() ? "on" : "off";
        this.values[1] = Sound.isVibration() ? "on" : "off";
        for (int i = 0; i < this.menuItems.length; ++i) {
            GameData.font.drawString(gfx, 
                17 + GameData.imageWidths[3] + 4, 
                this.panelY + 5 + i * 11, this.menuItems[i]);
            GameData.font.drawString(gfx, 159, this.panelY + 5 + i * 11, 
                this.values[i], (byte) 2);
        }
        // The cursor sits in the selected 11-pixel row, offset by (9 - cursor height) / 2 within
        // it.
        gfx.drawImage(102, 17, this.panelY + 5 + this.selected * 
            11 + (9 - GameData.imageHeights[3]) / 2);
        this.paintSoftKeys(gfx, "select", "confirm");
    }

    private void paintInstructions(Renderer gfx) {
        this.paintPanelBackground(gfx);
        this.paintSoftKeys(gfx, null, "back");
    }

    private void paintConfirm(Renderer gfx) {
        this.paintPanelBackground(gfx);
        this.paintSoftKeys(gfx, "confirm", "back");
    }

    private void paintPanelBackground(Renderer gfx) {
        gfx.drawImage(4, 0, 0);
        this.gameData.drawPanel(gfx, 13, this.panelY, 150, 
                this.panelHeight, (byte) 0, this.title);
        this.paintScrollList(gfx, 13, this.panelY, 150, this.panelHeight);
    }

    /**
     * Each ending draws its own image inside a frame from (32, 16) to (143, 127), with the 5-line
     * text panel of height 63 starting at the frame's bottom edge.
     */
    private void paintEndScreen(Renderer gfx) {
        gfx.setColor(0);
        gfx.fillRect(0, 0, 176, 208);
        switch (this.canvas.getScreenId()) {
            case 9:
                gfx.drawImage(5, 33, 17);
                break;
            case 10:
                gfx.drawImage(6, 33, 17);
                break;
            case 11:
                gfx.drawImage(7, 33, 17);
                break;
            case 12:
                gfx.drawImage(8, 33, 17);
                break;
        }
        gfx.setColor(0x14D5D2);
        gfx.drawPolyline(
                new int[]{32, 143, 143, 32, 32}, 
                new int[]{16, 16, 127, 127, 16});
        this.gameData.drawPanel(gfx, 23, 127, 130, 63, (byte) 0, this.title);
        this.paintScrollList(gfx, 23, 127, 130, 63);
        this.paintSoftKeys(gfx, "skip", null); 
    }

    private void paintPaused(Renderer gfx) {
        // Height 41 fits the three items at 11 pixels each plus 8, the same formula enter uses.
        this.gameData.drawPanel(gfx, 43, 83, 90, 41, (byte) 0, this.title);
        for (int i = 0; i < this.menuItems.length; ++i) {
            GameData.font.drawString(gfx, 
                47 + GameData.imageWidths[3] + 4, 
                88 + i * 11, this.menuItems[i]);
        }
        gfx.drawImage(102, 47, 87 + this.selected * 11 + 
                (9 - GameData.imageHeights[3]) / 2);
        this.paintSoftKeys(gfx, "select", "back");
    }

    /**
     * Also corrects selected: it is set to 0 when every line fits and limited to the last full
     * page otherwise, so a value the key handlers push past the end is pulled back here.
     */
    private void paintScrollList(Renderer gfx, int x, int y, 
                                 int width, int height) {
        if (this.menuItems.length <= this.visibleRows) {
            this.selected = 0;
        } else {
            int maxTopIndex = this.menuItems.length - this.visibleRows;
            if (this.selected > maxTopIndex) {
                this.selected = maxTopIndex;
            }
            int thumbX = x + width - 1 - 7;
            // The thumb moves one step per page position. Example: 20 lines in 15 rows give
            // maxTopIndex 5 and height 173, so thumbHeight is 173/6 - 1 = 27, and at selected 5
            // thumbY is y + 1 + 865/6 = y + 145.
            int thumbY = y + 1 + this.selected * height / (maxTopIndex + 1);
            int thumbHeight = height / (maxTopIndex + 1) - 1;
            // The thumb is never thinner than 3 pixels; when forced to 3 it is pulled up to stay
            // inside the panel's bottom edge.
            if (thumbHeight < 3) {
                thumbHeight = 3;
                if (thumbY >= y + height - 3) {
                    thumbY = y + height - 4;
                }
            }

            GameData.drawScrollbar(gfx, thumbX, thumbY, 8, thumbHeight, 
                    0x14D5D2, 0);
            gfx.setColor(0x14D5D2);
            gfx.drawLine(x + width - 1 - 7, y, 
                        x + width - 1 - 7, y + height - 1);
        }
        
        // Draws visibleRows lines starting at selected, skipping indexes past the end of the list.
        for (int i = this.selected; i < this.selected + this.visibleRows; ++i) {
            if (i < this.menuItems.length) {
                GameData.font.drawString(gfx, x + 5, y + 5 + (i - this.selected) * 11, 
                        this.menuItems[i]);
            }
        }
    }

    /**
     * A null label, or one measuring zero width, draws nothing on its side. The left label is
     * centred at x 25 on a 50-pixel background at the left edge and the right one at x 151 on the
     * background starting at 126, both on the bottom bar sized from image entry 4.
     */
    private void paintSoftKeys(Renderer gfx, String left, String right) {
        int leftWidth = 0;
        if (left != null) {
            leftWidth = GameData.labelFont.stringWidth(left);
        }
        int rightWidth = 0;
        if (right != null) {
            rightWidth = GameData.labelFont.stringWidth(right);
        }
        if (leftWidth != 0) {
            GameData.drawSoftKeyBg(gfx, 0, 
                    208 - GameData.imageHeights[4], 50, (byte) 0);
            GameData.labelFont.drawString(gfx, 25, 
                    208 - (GameData.imageHeights[4] + 9 >> 1) + 1, 
                    left, (byte) 1);
        }
        if (rightWidth != 0) {
            GameData.drawSoftKeyBg(gfx, 126, 
                    208 - GameData.imageHeights[4], 50, (byte) 1);
            GameData.labelFont.drawString(gfx, 151, 
                    208 - (GameData.imageHeights[4] + 9 >> 1) + 1, 
                    right, (byte) 1);
        }
    }

    /**
     * Used only in enter to cap visibleRows at 15.
     */
    private static int min(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }
}
