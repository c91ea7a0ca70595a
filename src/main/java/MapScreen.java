/**
 * Runs the map play screen. Each update call advances one modal animation, either the area-change
 * fade, the map-name banner or dialog scrolling; when none is active it instead steps the weather
 * and palette timers and updates every sprite. It then re-sorts sprites by depth and eases the
 * inventory bar toward its selected slot. paint draws tiles, sprites, rain, overlays, the bar and
 * any dialog, in that order. Key presses go to the player while nothing modal is shown, and
 * otherwise page or scroll the dialog. Events from the loaded map's linked lists are matched to
 * the player's position, facing, tag or held item, gated by session switches and flags, and then
 * run. enter must run before update or paint, because on a fresh start it builds the sprite table,
 * the map and the player.
 */
public final class MapScreen implements Screen {

    /**
     * Canvas that supplies the graphics object in enter and receives every setScreen switch made
     * here.
     */
    private GameCanvas host;
    private GameData session;

    private GameMap world;
    private Renderer screenGraphics;
    /**
     * Set by runEvent for a few map and item pairs. paint then fills the play area white for one
     * frame and clears the flag.
     */
    private boolean clearBackground = false;

    /**
     * Pixels per frame by which slideX and slideY move back toward zero.
     */
    public static int scrollStep = 15;
    /**
     * Height of the bottom inventory strip. The play area is 208 minus this tall, and the bar is
     * drawn starting at that y.
     */
    private static final int topMargin = GameData.imageHeights[7];
    /**
     * Y of a full-size dialog panel: a 63 px panel (5 lines * 11 + 10 - 2) centred in the play
     * area. drawTextBox uses panelY + 63 as that panel's bottom edge.
     */
    private static final int panelY = (208 - topMargin - 63) >> 1;
    /**
     * Rows are indexed by mood frame 0 to 4. setMoodFrame uses row 4 on blocking maps, row 0 on
     * hazard maps and session.moodFrame (0 to 3) elsewhere.
     */
    private static int[][] moodColors = {
        {0, 0, 0, 0},
        {37, 204, 71, 30},
        {48, 40, 47, 138},
        {28, 21, 235, 212},
        {40, 72, 168, 24}};
    /**
     * The player sprite. resetSprites also places it in sprites[0].
     */
    private Player player;
    /**
     * Last held key that repeats. '#' and '*' re-fire once the bar stops sliding, and -1 or -2
     * auto-scroll the dialog. Any key release sets it back to 0.
     */
    private int pendingAction;
    /**
     * Index of the first visible line of the current page. drawTextBox clamps it to lines.length -
     * 5.
     */
    private int textScroll;
    /**
     * In state 6, which of the page's last two lines the marker points to: 0 or 1.
     */
    private int cursorOffset;
    private int pageIndex;
    /**
     * X of the selected slot in the bar. It ranges from 6 up to 6 + 4 * (imageWidths[9] + 5), the
     * fifth slot; past that the strip scrolls instead.
     */
    private int slotX = 6;
    /**
     * Item name drawn by drawHint while highlightTimer is above zero.
     */
    private String tooltipText;
    /**
     * Wrapped lines for each page of the open dialog. It is null once the dialog closes.
     */
    private String[][] dialogPages;
    /**
     * Per-page type taken from the first character of the page text. Type 9 means text only; any
     * other type draws portrait image 179 + type.
     */
    private int[] pageTypes;
    /**
     * Event being run. applyEventEffects, finishEvent and the fade's map change all read it.
     */
    private GameEvent activeEvent;
    /**
     * Fixed table of 80 slots. update's swap pass drifts nulls toward the end and orders live
     * sprites by their top edge.
     */
    private Sprite[] sprites;
    /**
     * Frames until session.moodFrame advances. It is reloaded to 600.
     */
    protected int wanderTimer;
    /**
     * Pixel offsets that ease to zero. slideX shifts the whole bar; slideY shifts only the
     * selection arrows.
     */
    protected int slideX;
    protected int slideY;
    /**
     * Frame count that drives the tile and arrow animation.
     */
    protected int frameCounter;
    /**
     * Counts frames so that held up/down keys scroll the dialog every second frame.
     */
    protected int dialogTimer;
    /**
     * Frames left to show the item-name hint, set to 30 on each bar move.
     */
    protected int highlightTimer;
    /**
     * Stage of the map-name banner: -1 when idle, otherwise 0 to 4, each lasting bubbleTick
     * frames.
     */
    protected int bubbleStage = -1;
    protected int bubbleTick;
    /**
     * Stage of the area-change fade: -1 when idle, 0 while bars cover the screen, 1 while they
     * uncover it.
     */
    protected int fadeStage = -1;
    protected int fadeTick;
    /**
     * inDialog is set by single-page dialogs and inPrompt by multi-page ones. Either flag blocks
     * player movement and sprite updates.
     */
    protected boolean inDialog;
    protected boolean inPrompt;
    /**
     * Frames until the weather may change, redrawn from MainCanvas.random(600).
     */
    public int nextMoodTimer = 0;
    /**
     * Weather: 0 clear, 1 light rain, 2 heavy rain, as drawn by drawRain.
     */
    public int mood = 0;
    /**
     * Tile rows to draw. The + 2 covers the partial rows at the top and bottom when the view is
     * scrolled mid-tile.
     */
    private static final int visibleRowCount = (208 - topMargin) / 22 + 2;


    /**
     * Only stores references. Graphics, map and player are set up in enter.
     */
    public MapScreen(GameCanvas canvas, GameData gameData) {
        host = canvas;
        session = gameData;
    }

    /**
     * State 2 makes onKeyPressed ignore input and makes paint switch to screen 13.
     */
    public final void stopMusic() {
        Sound.stop();
        session.setState((byte) 2);
    }

    /**
     * Plays the track that GameMap.musicTracks assigns to the current map id.
     */
    public final void startStateMusic() {
        Sound.play(GameMap.musicTracks[GameData.getMapId()], false);
    }

    /**
     * States 2 and 3 keep the existing map, sprites and player. State 3 also switches to state 1
     * and restarts the music. Any other state builds everything fresh. The palette is reapplied in
     * all cases.
     */
    public final void enter() {
        screenGraphics = host.getGraphics();
        nextMoodTimer = MainCanvas.random(600);

        if (session.getState() != 3 && session.getState() != 2) {
            sprites = new Sprite[80];
            world = new GameMap();
            player = Player.create((short) 0);
            session.setPlayer(player);

            world.loadMap(GameData.getMapId(), this, session);

            // A starting index of -1 forces step 1, so this selects the lowest visited index, or
            // stays -1 when nothing is visited.
            if (session.currentItem == -1) {
                session.currentItem = nextValidIndex(session.currentItem, 1);
            }

            // Starts the map-name banner at stage 0 with a full 7-frame tick.
            bubbleTick = 7;
            bubbleStage = 0;

            wanderTimer = 600;

            if (!session.checkFlag(0, 0)) {
                player.state = 2;
            }
        } else if (session.getState() != 2) {
            session.setState((byte) 1);
            Sound.play(GameMap.musicTracks[GameData.getMapId()], false);
        }
        // Blocking maps use palette row 4 and hazard maps row 0; other maps use the cycling
        // session.moodFrame.
        if (GameMap.isBlocking(GameData.getMapId())) {
            setMoodFrame((byte) 4);
        } else if (GameMap.isHazard(GameData.getMapId())) {
            setMoodFrame((byte) 0);
        } else {
            setMoodFrame((byte) session.moodFrame);
        }
    }

    public final void stop() {
        Sound.stop();
        screenGraphics.reset();
    }

    /**
     * Only one branch runs per frame, in priority order: fade, then banner, then normal play, then
     * dialog scrolling. Sprites therefore freeze during fades, banners and dialogs.
     */
    public final void update() {
        frameCounter++;

        // Each fade stage lasts 7 ticks. When stage 0 ends, fadeStage becomes 1 and
        // moveToEventTarget loads the new map behind the covering bars. When stage 1 ends, (1 + 1)
        // % 3 = 2, which ends the fade.
        if (fadeStage >= 0) {
            fadeTick--;
            if (fadeTick == 0) {
                fadeStage = (fadeStage + 1) % 3;
                if (fadeStage == 2) {
                    fadeStage = -1;
                } else {
                    fadeTick = 7;
                    moveToEventTarget(activeEvent);
                }
            }
        } else if (bubbleStage >= 0) {
            // Five stages of 7 frames each, 35 frames in all. After stage 4, (4 + 1) % 6 = 5,
            // which ends the banner and calls GameData.onBubbleEnd.
            bubbleTick--;
            if (bubbleTick == 0) {
                bubbleStage = (bubbleStage + 1) % 6;
                if (bubbleStage == 5) {
                    bubbleStage = -1;
                    GameData.onBubbleEnd();
                } else {
                    bubbleTick = 7;
                }
            }
        } else if (!inDialog && !inPrompt) {
            // When the countdown runs out, i from MainCanvas.random(100) picks the next weather.
            // From mood 0, i > 75 gives 1, 61 to 75 gives 2 and lower stays 0. From mood 2, i > 85
            // gives 0 and 43 to 85 gives 1.
            if (nextMoodTimer > 0) {
                --nextMoodTimer;
            } else {
                nextMoodTimer = MainCanvas.random(600);
                int i = MainCanvas.random(100);
                switch (mood) {
                    case 0:
                        if (i > 75) {
                            mood = 1;
                        } else if (i > 60) {
                            mood = 2;
                        }
                        break;
                    case 1:
                        if (i > 66) {
                            mood = 0;
                        } else if (i > 33) {
                            mood = 2;
                        }
                        break;
                    case 2:
                        if (i > 85) {
                            mood = 0;
                        } else if (i > 42) {
                            mood = 1;
                        }
                        break;
                    default:
                        break;
                }
            }

            // Every 600 frames session.moodFrame cycles 0 to 3. The counter advances on any map,
            // but the palette changes only on maps that are neither blocking nor hazard.
            if (wanderTimer > 0) {
                wanderTimer--;
            } else {
                wanderTimer = 600;
                session.moodFrame = (session.moodFrame + 1) % 4;
                if (!GameMap.isBlocking(GameData.getMapId()) && !GameMap.isHazard(GameData.getMapId())) {
                    setMoodFrame((byte) session.moodFrame);
                }
            }
            for (int i = 0; i < 80; i++) {
                if (sprites[i] != null) {
                    sprites[i].update(world, player, sprites, this);
                }
            }
        } else {
            // While up or down is held in a dialog (pendingAction -1 or -2), the page scrolls one
            // line every second frame, within 0 to length - 1.
            dialogTimer++;
            if (dialogTimer > 1) {
                if (pendingAction == -1) {
                    if (textScroll > 0) {
                        textScroll--;
                    }
                } else if (pendingAction == -2) {
                    if (textScroll < dialogPages[pageIndex].length - 1) {
                        textScroll++;
                    }
                }
                dialogTimer = 0;
            }
        }

        // A single adjacent-swap pass per frame, so an unordered table settles over several
        // frames. drawMap draws in array order, so sprites with a lower top edge are drawn later
        // and appear in front.
        for (int i = 0; i < sprites.length - 1; i++) {
            if (shouldSwap(sprites[i], sprites[i + 1])) {
                Sprite tmp = sprites[i];
                sprites[i] = sprites[i + 1];
                sprites[i + 1] = tmp;
            }
        }

        // A held '#' or '*' re-fires only after both slides reach zero, so auto-repeat runs at the
        // bar's animation speed.
        if ((pendingAction == '#' || pendingAction == '*') && slideX == 0 && slideY == 0) {
            onKeyPressed(pendingAction);
        }

        // Moves toward zero by scrollStep without overshooting. For example, slideX 27 becomes 12,
        // then 0.
        if (slideX > 0) {
            if (slideX - scrollStep > 0) {
                slideX -= scrollStep;
            } else {
                slideX = 0;
            }
        } else if (slideX < 0) {
            if (slideX + scrollStep < 0) {
                slideX += scrollStep;
            } else {
                slideX = 0;
            }
        }
        if (slideY > 0) {
            if (slideY - scrollStep > 0) {
                slideY -= scrollStep;
            } else {
                slideY = 0;
            }
        } else if (slideY < 0) {
            if (slideY + scrollStep < 0) {
                slideY += scrollStep;
            } else {
                slideY = 0;
            }
        }

        if (highlightTimer > 0) {
            highlightTimer--;
        }
    }

    /**
     * Orders nulls after live sprites. Two live sprites swap when the first one's top edge (getY()
     * - getHeight()) is lower on screen than the second's.
     */
    private static boolean shouldSwap(Sprite sprite, Sprite other) {
        if (sprite == null && other != null) {
            return true;
        }
        if (sprite != null && other == null) {
            return false;
        }
        if (sprite == null && other == null) {
            return false;
        }
        if (sprite.getY() - sprite.getHeight() > other.getY() - other.getHeight()) {
            return true;
        }
        return false;
    }

    /**
     * Direction keys go to the player so it can stop moving. Every release clears pendingAction,
     * which ends key repeat and dialog auto-scroll.
     */
    public final void onKeyReleased(int keyCode) {
        switch (keyCode) {
            case -4:
            case -3:
            case -2:
            case -1:
            case '2':
            case '4':
            case '6':
            case '8':
                player.onKeyReleased(keyCode);
                break;
            default:
                break;
        }
        pendingAction = 0;
    }

    public final void onKeyPressed(int keyCode) {
        // State 2 means another screen has taken over, so input is ignored.
        if (session.getState() == 2) {
            return;
        }

        switch (keyCode) {
            // Both keys set state 2 before switching screens, so a later enter resumes this map
            // without reloading it. -6 also starts track 0.
            case -7:
                session.setState((byte) 2);
                host.setScreen((byte) 13);
                return;
            case -6:
                session.setState((byte) 2);
                host.setScreen((byte) 3);
                Sound.play(0, false);
                return;
            // When nothing modal is shown, first tries to use the selected item on what the player
            // faces or stands in. If no event runs, it shows the item's description instead.
            case '0':
                if (!inDialog && !inPrompt && bubbleStage < 0 && fadeStage < 0) {
                    if (!tryInteract(session.currentItem)) {
                        activateHotspotAt(session.currentItem);
                    }
                    return;
                }
                // while a dialog or transition is shown, the 0 key acts like the fire key
            case -5:
            case '5':
                // When idle, the key goes to the player. During a fade it does nothing. With a
                // dialog open, it advances one page, or on the last page closes the dialog and
                // runs finishEvent; state 6 becomes 5 at that point.
                if (!inDialog && !inPrompt && bubbleStage < 0 && fadeStage < 0) {
                    player.onKeyPressed(keyCode);
                    return;
                } else if (fadeStage < 0) {
                    if (bubbleStage < 0) {
                        if (pageIndex == dialogPages.length - 1) {
                            if (session.getState() == 6) {
                                session.setState((byte) 5);
                            }
                            inDialog = false;
                            inPrompt = false;
                            dialogPages = null;
                            finishEvent();
                        } else {
                            pageIndex++;
                            textScroll = 0;
                        }
                        return;
                    } else if (GameData.isActionPressed()) {
                        if (bubbleStage < 2) {
                            bubbleStage = 2;
                        } else {
                            bubbleStage = -1;
                        }
                        return;
                    }
                }
                return;
            // pendingAction is set before the stock check so the key repeats while held. With no
            // stock the bar does not move.
            case '#':
                pendingAction = '#';
                if (session.getStock() == 0) {
                    return;
                }
                highlightTimer = 30;
                if (nextValidIndex(session.currentItem, 1) != session.currentItem) {
                    // At the fifth slot the selection stays put and the strip scrolls. slideX
                    // starts one slot to the right and eases back to 0. Otherwise slotX moves one
                    // slot right and slideY starts one slot back, so the arrows glide across.
                    if (slotX == 6 + 4 * (GameData.imageWidths[9] + 5)) {
                        slideX += GameData.imageWidths[9] + 5;
                    } else {
                        slotX += GameData.imageWidths[8] + 5;
                        slideY -= GameData.imageWidths[8] + 5;
                    }
                    session.currentItem = nextValidIndex(session.currentItem, 1);
                }

                tooltipText = getItemName(session.currentItem);
                return;
            // Mirror of '#': moves to the previous visited item. The strip scrolls when the
            // selection is already at the first slot (slotX 6).
            case '*':
                pendingAction = '*';
                if (session.getStock() == 0) {
                    return;
                }
                highlightTimer = 30;

                if (nextValidIndex(session.currentItem, -1) != session.currentItem) {
                    if (slotX == 6) {
                        slideX -= GameData.imageWidths[9] + 5;
                    } else {
                        slotX -= GameData.imageWidths[8] + 5;
                        slideY += GameData.imageWidths[8] + 5;
                    }
                    session.currentItem = nextValidIndex(session.currentItem, -1);
                }

                tooltipText = getItemName(session.currentItem);
                return;
            default:
                // In a dialog, up and down scroll one line at once and set pendingAction so that
                // holding the key keeps scrolling. In state 6 they also move the marker between
                // the last two lines.
                if (!inDialog && !inPrompt) {
                    player.onKeyPressed(keyCode);
                    return;
                }
                switch (keyCode) {
                    case -1:
                    case '2':
                        pendingAction = -1;
                        if (session.getState() == 6) {
                            if (cursorOffset > 0) {
                                cursorOffset--;
                            }
                        }
                        if (textScroll > 0) {
                            textScroll--;
                        }
                        dialogTimer = 0;
                        return;
                    case -2:
                    case '8':
                        pendingAction = -2;
                        if (session.getState() == 6) {
                            if (cursorOffset < 1) {
                                cursorOffset++;
                            }
                        }
                        if (textScroll < dialogPages[pageIndex].length - 1) {
                            textScroll++;
                        }
                        dialogTimer = 0;
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Clears all 80 slots and puts the player back in slot 0.
     */
    public final void resetSprites() {
        for (int i = 0; i < 80; i++) {
            sprites[i] = null;
        }

        sprites[0] = player;
    }

    /**
     * Fills the first free slot. Returns false, adding nothing, when all 80 slots are taken.
     */
    public final boolean addSprite(Sprite e) {
        for (int i = 0; i < 80; i++) {
            if (sprites[i] == null) {
                sprites[i] = e;
                return true;
            }
        }
        return false;
    }

    /**
     * Draw order sets layering: tiles and sprites, rain except on hazard maps, fade bars, white
     * flash, inventory bar, dialog, and finally the banner on top.
     */
    public final void paint(Renderer g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, (208 - topMargin));

        drawMap(g);

        if (!GameMap.isHazard(GameData.getMapId())) {
            drawRain();
        }

        if (fadeStage >= 0) {
            drawFadeTransition(g);
        }

        if (clearBackground) {
            g.setColor(16777215);
            g.fillRect(0, 0, 176, (208 - topMargin));
            clearBackground = false;
        }

        drawCursor(session.currentItem, g);

        if (inDialog || inPrompt) {
            drawDialog(g);
        }
        if (bubbleStage >= 0) {
            drawBubble(g);
        }

        if (session.getState() == 2) {
            host.setScreen((byte) 13);
        }
    }

    /**
     * For example, a type 9 page with 3 lines gets height 3 * 11 + 10 - 2 = 41 and is centred
     * vertically. Portrait pages put the 22 px image at x 23 and the text in a 110 px column at x
     * 53.
     */
    private void drawDialog(Renderer g) {
        int height, posY;
        // Short text-only pages (type 9, under five lines) shrink and are centred. All other pages
        // use the full 63 px panel at panelY.
        if (dialogPages[pageIndex].length < 5 && pageTypes[pageIndex] == 9) {
            height = dialogPages[pageIndex].length * 11 + 10 - 2;
            posY = ((208 - height) - topMargin) >> 1;
        } else {
            height = 5 * 11 + 10 - 2;
            posY = panelY;
        }

        session.drawPanel(g, 13, posY, 150, height, (byte) 1, null);

        if (pageTypes[pageIndex] != 9) {
            g.drawImage(179 + pageTypes[pageIndex], 23, posY + ((height - 22) >> 1));
            drawTextBox(g, 53, posY, 110, height, dialogPages[pageIndex]);
        } else {
            drawTextBox(g, 13, posY, 150, height, dialogPages[pageIndex]);
        }
    }
    /**
     * viewX and viewY are the pixel offsets subtracted from each tile's screen position, and are
     * negative when a small map is centred. tileStartX and tileStartY are the first tile column
     * and row drawn.
     */
    int viewX, viewY;
    int tileStartX, tileStartY;

    /**
     * Centres the camera on the player using half the 176 px width (88), clamped at the map edges.
     * For example, player x 200 gives 112, so tileStartX 5 and viewX 2. A map 132 px wide gives
     * viewX -22, which centres it.
     */
    private void drawMap(Renderer g) {
        if (world.getPixelWidth() < 176) {
            tileStartX = 0;
            viewX = -((176 - world.getPixelWidth()) >> 1);
        } else if (player.getX() - 88 <= 0) {
            tileStartX = 0;
            viewX = 0;
        } else if (player.getX() + 88 >= world.getPixelWidth()) {
            tileStartX = (world.getPixelWidth() - 176) / 22;
            viewX = 0;
        } else {
            viewX = (player.getX() - 88) % 22;
            tileStartX = (player.getX() - 88) / 22;
        }

        if (world.getPixelHeight() < (208 - topMargin)) {
            tileStartY = 0;
            viewY = -((208 - topMargin - world.getPixelHeight()) >> 1);
        } else if (player.getY() - (208 - topMargin) / 2 <= 0) {
            tileStartY = 0;
            viewY = 0;
        } else if (player.getY() + (208 - topMargin) / 2 >= world.getPixelHeight()) {
            tileStartY = (world.getPixelHeight() - (208 - topMargin)) / 22;
            // At the bottom edge, viewY is offset by the play-height remainder so that the last
            // map row lines up with the bottom of the play area.
            if (((208 - topMargin) % 22) != 0) {
                viewY = 22 - (208 - topMargin) % 22;
            } else {
                viewY = 0;
            }
        } else {
            viewY = (player.getY() - (208 - topMargin) / 2) % 22;
            tileStartY = (player.getY() - (208 - topMargin) / 2) / 22;
        }

        // Up to 10 columns of 22 px cover 176 px plus a partial column. Tile values 0, 42 and -1
        // draw nothing; any other value v draws image v + 8.
        for (int i = 0; i < 10 && i * 22 - viewX < 176; i++) {
            for (int j = 0; j < visibleRowCount && j * 22 - viewY < (208 - topMargin); j++) {
                short tile;
                switch (tile = world.getTile(i + tileStartX, j + tileStartY)) {
                    case 12:
                    case 13:
                    case 14: {
                        // animated tiles are drawn three times with a shifting offset
                        int anim1 = ((4 * frameCounter) / 30) % 2;
                        int anim2 = (frameCounter / 30) % 2;
                        g.drawImage(9 + tile - 1, i * 22 - viewX, j * 22 - viewY);
                        g.drawImage(9 + tile - 1, i * 22 - viewX - (anim2 * 3), j * 22 - viewY - ((22 * anim1) / 2));
                        g.drawImage(9 + tile - 1, i * 22 - viewX - (anim2 * 3), j * 22 - viewY + ((22 * anim1) / 2));
                        break;
                    }
                    case 0:
                    case 42:
                        break;
                    default: {
                        if (tile != -1) {
                            g.drawImage(9 + tile - 1, i * 22 - viewX, j * 22 - viewY);
                        }
                        break;
                    }
                }
            }
        }

        // World pixel position of the screen's top-left corner. Each sprite subtracts it to find
        // its own screen position.
        int baseX = tileStartX * 22 + viewX;
        int baseY = tileStartY * 22 + viewY;

        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].draw(g, baseX, baseY);
            }
        }
    }

    /**
     * Steps through session.getVisited() (indices 0 to 31) by step and returns the first visited
     * index. If none lies in range, returns current unchanged; callers compare the result with
     * current to see whether a neighbour exists. For example, with only 3 and 7 visited, (3, 1)
     * gives 7, (7, 1) gives 7 and (3, -1) gives 3.
     */
    private int nextValidIndex(int current, int step) {
        int start = current;
        if (current == -1) {
            step = 1;
        }
        final boolean[] visited = session.getVisited();
        while (((current += step) >= 0) && (current < 32) && !visited[current]);
        if (current >= 0) {
            if (current < 32) {
                return current;
            }
        }
        return start;
    }

    /**
     * The background width is rounded to tens plus 20. For example, a 47 px string gives (4 + 2) *
     * 10 = 60. The hint sits at the bottom-left of the play area.
     */
    private void drawHint(Renderer g) {
        int strWidth = GameData.smallFont.stringWidth(tooltipText);

        GameData.drawSoftKeyBg(g, 0, (208 - topMargin) - GameData.imageHeights[4], ((strWidth / 10) + 2) * 10, (byte) 0);
        GameData.smallFont.drawString(g, 2, (208 - topMargin) - ((GameData.imageHeights[4] + 9) >> 1) + 2, tooltipText);
    }

    private void drawFadeTransition(Renderer g) {
        g.setColor(0);
        // d goes from -30 at tick 7 to about (play height + 60) * 6 / 7 - 30 at tick 1. The eight
        // 22 px columns get staggered offsets of 10, 20 or 30 px for a jagged edge.
        int d = (((208 - topMargin) + 60) * (7 - fadeTick)) / 7 - 30;
        // Stage 0 grows the bars down from the top until they cover the screen. Stage 1 draws them
        // from d downward, so they slide off the bottom and reveal the new map from the top.
        switch (fadeStage) {
            case 1:
                g.fillRect(0, d + 20, 22, (208 - topMargin) + 60);
                g.fillRect(22, d + 10, 22, (208 - topMargin) + 60);
                g.fillRect(44, d + 20, 22, (208 - topMargin) + 60);
                g.fillRect(66, d + 10, 22, (208 - topMargin) + 60);
                g.fillRect(88, d + 30, 22, (208 - topMargin) + 60);
                g.fillRect(110, d + 20, 22, (208 - topMargin) + 60);
                g.fillRect(132, d + 10, 22, (208 - topMargin) + 60);
                g.fillRect(154, d + 30, 22, (208 - topMargin) + 60);
                break;
            case 0:
                g.fillRect(0, 0, 22, d + 20);
                g.fillRect(22, 0, 22, d + 10);
                g.fillRect(44, 0, 22, d + 20);
                g.fillRect(66, 0, 22, d + 10);
                g.fillRect(88, 0, 22, d + 30);
                g.fillRect(110, 0, 22, d + 20);
                g.fillRect(132, 0, 22, d + 10);
                g.fillRect(154, 0, 22, d + 30);
                break;
        }
    }

    /**
     * The band is 11 px per message line plus 18, centred in the play area. In stage 0, two black
     * halves slide in from the sides; at tick 7 the left half starts at x -88. In stage 1, lines
     * fly in from alternating sides toward x 88. Stage 2 holds the text still, stage 3 sends lines
     * out the opposite way, and stage 4 slides the halves back out.
     */
    private void drawBubble(Renderer g) {
        int height = 11 * (world.getMessages().length) + 10 * 2 - 2;
        int y = ((208 - height) - topMargin) >> 1;

        screenGraphics.setColor(0x000000);

        switch (bubbleStage) {
            case 0:
                fillRows(screenGraphics, (-(176) * bubbleTick) / 2 / 7, y, 88, height);
                fillRows(screenGraphics, 88 + (176 * bubbleTick) / 2 / 7, y, 88, height);
                break;
            case 1:
                fillRows(screenGraphics, 0, y, 176, height);
                for (int i = 0; i < world.getMessages().length; i++) {
                    int f = (i % 2 == 0) ? -1 : 1;
                    int x = 88 + (f * (bubbleTick) * 176) / 7;

                    GameData.iconFont.drawString(g, x, y + 10 + i * 11, world.getMessages()[i], (byte) 1);
                }
                break;
            case 2:
                fillRows(screenGraphics, 0, y, 176, height);
                for (int i = 0; i < world.getMessages().length; i++) {
                    GameData.iconFont.drawString(g, 88, y + 10 + i * 11, world.getMessages()[i], (byte) 1);
                }
                break;
            case 3:
                fillRows(screenGraphics, 0, y, 176, height);
                for (int i = 0; i < world.getMessages().length; i++) {
                    int f = (i % 2 == 0) ? 1 : -1;
                    int x = 88 + (f * (7 - bubbleTick) * 176) / 7;

                    GameData.iconFont.drawString(g, x, y + 10 + i * 11, world.getMessages()[i], (byte) 1);
                }
                break;
            case 4:
                fillRows(screenGraphics, -88 + (176 * bubbleTick) / 2 / 7, y, 88, height);
                fillRows(screenGraphics, 176 + (-(176) * bubbleTick) / 2 / 7, y, 88, height);
                break;
        }
    }

    /**
     * Draws every second row, giving a striped band. The last row drawn is at most y + height - 2.
     */
    private void fillRows(Renderer g, int x, int y, int width, int height) {
        for (int i = y; i < y + height - 1; i += 2) {
            clipRow(g, x, x + width, i);
        }
    }

    /**
     * Draws the strip background, then the visited neighbours to the left and right of slotX until
     * they leave the screen. It then draws the selected slot; its highlight appears only when
     * idle. Each icon is image 152 + glyphIndex, centred in a slot imageWidths[9] wide.
     */
    private void drawCursor(int itemIndex, Renderer g) {
        g.drawImage(106, 0, (208 - topMargin));

        if (itemIndex != -1) {
            // Centres a slot of image 9's height in the bottom strip. For example, topMargin 30
            // and height 22 give 208 - 26 = 182.
            int posY = 208 - ((topMargin + GameData.imageHeights[9]) >> 1);

            int x = slotX;
            int i = itemIndex;
            while (nextValidIndex(i, -1) != i) {
                i = nextValidIndex(i, -1);
                x -= 5 + GameData.imageWidths[9];

                if (x + GameData.imageWidths[9] + slideX < 0) {
                    break;
                }

                g.drawImage(108, x + slideX, posY);
                g.drawImage(152 + GameData.glyphIndex[i],
                        x + slideX + ((GameData.imageWidths[9] - GameData.glyphWidths[GameData.glyphIndex[i]]) >> 1),
                        posY + ((GameData.imageHeights[9] - GameData.glyphHeights[GameData.glyphIndex[i]]) >> 1));
            }

            x = slotX;
            i = itemIndex;
            while (nextValidIndex(i, 1) != i) {
                i = nextValidIndex(i, 1);
                x += 5 + GameData.imageWidths[9];

                if (x + slideX > 176) {
                    break;
                }

                g.drawImage(108, x + slideX, posY);
                g.drawImage(152 + GameData.glyphIndex[i],
                        x + slideX + ((GameData.imageWidths[9] - GameData.glyphWidths[GameData.glyphIndex[i]]) >> 1),
                        posY + ((GameData.imageHeights[9] - GameData.glyphHeights[GameData.glyphIndex[i]]) >> 1));
            }

            g.drawImage(108, slotX + slideX, posY);
            if (slideY == 0 && slideX == 0) {
                g.drawImage(107, slotX + slideY, posY);
            }
            g.drawImage(152 + GameData.glyphIndex[itemIndex],
                    slotX + slideX + ((GameData.imageWidths[9] - GameData.glyphWidths[GameData.glyphIndex[itemIndex]]) >> 1),
                    posY + ((GameData.imageHeights[9] - GameData.glyphHeights[GameData.glyphIndex[itemIndex]]) >> 1));

            int y = posY + ((GameData.imageHeights[8] - GameData.imageHeights[2]) >> 1);
            // v flips every 7.5 frames, so the two arrows bob 1 px toward and away from the slot.
            int v = (frameCounter * 4 / 30) % 2;
            g.drawImage(101, slotX - GameData.imageWidths[2] + v + slideY, y);
            g.drawImage(102, slotX + GameData.imageWidths[8] - v + slideY, y);
        }

        if (highlightTimer > 0) {
            drawHint(g);
        }
    }

    /**
     * Runs only the first area event whose group is 0 or equals the player's group, whose
     * rectangle overlaps the player and whose conditions pass.
     */
    public final void activateTouchedEvent() {
        for (GameEvent event = world.areaEvents; event != null; event = event.next) {
            if (event.group != 0) {
                if (event.group != player.group) {
                    continue;
                }
            }

            if (Sprite.overlaps(player.getX(), player.getY(), event.x, event.y, event.w, event.h)) {
                if (checkEventConditions(event)) {
                    runEvent(event);
                    return;
                }
            }
        }
    }

    /**
     * Runs the first sprite event with the given tag whose conditions pass. Later events with the
     * same tag are tried only if earlier ones fail.
     */
    public final void activateEventByTag(int t) {
        for (GameEvent event = world.spriteEvents; event != null; event = event.next) {
            if (event.tag == t) {
                if (checkEventConditions(event)) {
                    runEvent(event);
                    return;
                }
            }
        }
    }

    /**
     * Finds the description event for the selected item. It checks only the switch half of the
     * conditions and goes through startDialog, so it grants no item.
     */
    private void activateHotspotAt(int itemId) {
        for (GameEvent event = world.itemDescriptions; event != null; event = event.next) {
            if (event.id == itemId) {
                if (isEventTriggered(event)) {
                    startDialog(event);
                    return;
                }
            }
        }
    }

    /**
     * condA -1 always passes, 0 needs flagA's switch on, 1 needs flagB's switch off and 2 needs
     * both. Any other value fails. This is the same test as the first half of
     * checkEventConditions.
     */
    private boolean isEventTriggered(GameEvent event) {
        switch (event.condA) {
            case -1:
                return true;
            case 0:
                return session.checkSwitch(event.flagA);
            case 1:
                if (!session.checkSwitch(event.flagB)) {
                    return true;
                }
                return false;
            case 2:
                if (session.checkSwitch(event.flagA) && !session.checkSwitch(event.flagB)) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * The probe point is the player's pixel position less half its width and its full height,
     * moved 7 px by facing: direction 1 toward smaller y, 2 larger y, 3 smaller x, 4 larger x.
     * Kind 0 matches a sprite at the probe whose id equals the event tag. Kind 1 matches an area
     * overlap. Returns true only when an event ran.
     */
    private boolean tryInteract(int itemId) {
        for (GameEvent event = world.itemUseEvents; event != null; event = event.next) {
            boolean triggered = false;
            int px = player.pixelX - player.width / 2;
            int py = player.pixelY - player.height;
            switch (player.getDirection()) {
                case 1:
                    py -= 7;
                    break;
                case 2:
                    py += 7;
                    break;
                case 3:
                    px -= 7;
                    break;
                case 4:
                    px += 7;
                    break;
                default:
                    break;
            }
            if (event.id == itemId) {
                switch (event.kind) {
                    case 0:
                        Sprite sp = player.spriteAt(sprites, px, py, player.width, player.height);
                        if (sp != null) {
                            if (sp.getId() == event.tag) {
                                triggered = true;
                            }
                        }
                        break;
                    case 1:
                        if (event.group != 0) {
                            if (event.group != player.group) {
                                break;
                            }
                        }
                        if (Sprite.overlaps(player.getX(), player.getY(), event.x, event.y, event.w, event.h)) {
                            triggered = true;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (triggered) {
                if (checkEventConditions(event)) {
                    runEvent(event);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same facing probe and kind tests as tryInteract, applied to searchEvents without requiring a
     * held item. Only the first matching event whose conditions pass runs.
     */
    public final void checkAutoEvents() {
        for (GameEvent event = world.searchEvents; event != null; event = event.next) {
            boolean triggered = false;
            int px = player.pixelX - player.width / 2;
            int py = player.pixelY - player.height;
            switch (player.getDirection()) {
                case 1:
                    py -= 7;
                    break;
                case 2:
                    py += 7;
                    break;
                case 3:
                    px -= 7;
                    break;
                case 4:
                    px += 7;
                    break;
                default:
                    break;
            }
            switch (event.kind) {
                case 0:
                    Sprite sp = player.spriteAt(sprites, px, py, player.width, player.height);
                    if (sp != null) {
                        if (sp.getId() == event.tag) {
                            triggered = true;
                        }
                    }
                    break;
                case 1:
                    if (event.group != 0) {
                        if (event.group != player.group) {
                            break;
                        }
                    }
                    if (Sprite.overlaps(player.getX(), player.getY(), event.x, event.y, event.w, event.h)) {
                        triggered = true;
                    }
                    break;
                default:
                    break;
            }

            if (triggered) {
                if (checkEventConditions(event)) {
                    runEvent(event);
                    return;
                }
            }
        }
    }

    /**
     * Two gates must both pass. condA tests session switches, the same rule as isEventTriggered.
     * condB tests flags, for example condB 2 needs flag (varGroup, varIndex) set and (varGroup2,
     * varIndex2) clear. An unknown code in either gate fails.
     */
    private boolean checkEventConditions(GameEvent event) {
        boolean passed = false;
        switch (event.condA) {
            case -1:
                passed = true;
                break;
            case 0:
                passed = session.checkSwitch(event.flagA);
                break;
            case 1:
                passed = !session.checkSwitch(event.flagB);
                break;
            case 2:
                passed = session.checkSwitch(event.flagA) && !session.checkSwitch(event.flagB);
                break;
        }
        if (!passed) {
            return false;
        }

        switch (event.condB) {
            case -1:
                return true;
            case 0:
                return session.checkFlag(event.varGroup, event.varIndex);
            case 1:
                if (!session.checkFlag(event.varGroup2, event.varIndex2)) {
                    return true;
                }
                return false;
            case 2:
                if (session.checkFlag(event.varGroup, event.varIndex) && !session.checkFlag(event.varGroup2, event.varIndex2)) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * The text must begin with a type digit, and the body starts at index 2. Type 9 wraps to 140
     * px and portrait pages to 100 px, matching the widths splitDialogPages gives for 150. Dialog
     * types other than 0 and 1 skip straight to onEventEnd.
     */
    private void startDialog(GameEvent event) {
        activeEvent = event;
        applyEventEffects();

        switch (event.dialogType) {
            case 0:
                inDialog = true;
                dialogPages = new String[1][];
                pageTypes = new int[1];
                pageIndex = 0;
                textScroll = 0;
                pageTypes[0] = Integer.parseInt(event.text.substring(0, 1));
                if (pageTypes[0] == 9) {
                    dialogPages[0] = GameData.font.wrap(event.text.substring(2).toCharArray(), 140);
                } else {
                    dialogPages[0] = GameData.font.wrap(event.text.substring(2).toCharArray(), 100);
                }
                player.setAnimation((byte) 1);
                return;
            case 1:
                inPrompt = true;
                pageIndex = 0;
                textScroll = 0;
                dialogPages = splitDialogPages(event.text, 150);
                player.setAnimation((byte) 1);
                return;
            default:
                onEventEnd();
                return;
        }
    }

    /**
     * Unlike startDialog, this also grants activeEvent.itemId. A few map and item pairs trigger
     * the one-frame white flash. A dialog type other than 0 or 1 finishes the event at once with
     * no text shown.
     */
    private void runEvent(GameEvent event) {
        activeEvent = event;
        applyEventEffects();
        if (activeEvent.itemId != -1) {
            if (GameData.getMapId() == 19 && (activeEvent.itemId == 2 || activeEvent.itemId == 3 || activeEvent.itemId == 4)) {
                clearBackground = true;
            } else if (GameData.getMapId() == 26 && (activeEvent.itemId == 14 || activeEvent.itemId == 17 || activeEvent.itemId == 18)) {
                clearBackground = true;
            }
            session.addItem(activeEvent.itemId);
        }
        switch (event.dialogType) {
            case 0:
                inDialog = true;
                dialogPages = new String[1][];
                pageTypes = new int[1];
                pageIndex = 0;
                textScroll = 0;
                pageTypes[0] = Integer.parseInt(event.text.substring(0, 1));
                if (pageTypes[0] == 9) {
                    dialogPages[0] = GameData.font.wrap(event.text.substring(2).toCharArray(), 140);
                } else {
                    dialogPages[0] = GameData.font.wrap(event.text.substring(2).toCharArray(), 100);
                }
                player.setAnimation((byte) 1);
                return;
            case 1:
                inPrompt = true;
                pageIndex = 0;
                textScroll = 0;
                dialogPages = splitDialogPages(event.text, 150);
                player.setAnimation((byte) 1);
                return;
            default:
                finishEvent();
                return;
        }
    }

    /**
     * A chained event is shown through startDialog. When chain is set, next must be non-null.
     */
    private void onEventEnd() {
        if (activeEvent.chain) {
            startDialog(activeEvent.next);
        }
    }

    /**
     * Only actionType 0 has effects. removedItem is passed to session.setCurrentItem, and the
     * selection then moves to the previous visited index, or the next one, or -1 if neither
     * exists. slot is added to the session and selected. Each change plays a sound.
     */
    private void applyEventEffects() {
        boolean changed = false;
        switch (activeEvent.actionType) {
            case 0:
                if (activeEvent.removedItem != -1) {
                    changed = true;
                    Sound.playSound();
                    session.setCurrentItem(activeEvent.removedItem);

                    int prev = nextValidIndex(session.currentItem, -1);
                    if (session.currentItem == prev) {
                        prev = nextValidIndex(session.currentItem, 1);
                        if (session.currentItem == prev) {
                            session.currentItem = -1;
                        }
                    }
                    if (session.currentItem != -1) {
                        session.currentItem = prev;
                    }
                }
                if (activeEvent.slot != -1) {
                    changed = true;
                    Sound.playSound();
                    session.addItem(activeEvent.slot);
                    session.currentItem = activeEvent.slot;
                }
                break;
            case 1:
                break;
            default:
                break;
        }

        // Replays the bar from the first item so slotX matches the new selection, stopping at
        // the fifth slot. The loop ends only on reaching target, so target must be a visited
        // index.
        if (changed) {
            if (session.currentItem != -1) {
                // rebuild the inventory bar position up to the selected item
                int target = session.currentItem;
                session.currentItem = nextValidIndex(-1, 1);
                slotX = 6;

                while (session.currentItem != target) {
                    if (nextValidIndex(session.currentItem, 1) != session.currentItem) {
                        session.currentItem = nextValidIndex(session.currentItem, 1);
                        if (slotX != 6 + 4 * (GameData.imageWidths[9] + 5)) {
                            slotX += GameData.imageWidths[8] + 5;
                        }
                    }
                }
            }
        }
    }

    /**
     * actionType 0 stores sprite state for the target map and, on the current map, applies it to
     * the first live sprite with that id; a chained event then runs. actionType 1 either switches
     * screens for ids 100 to 103 or moves the player. A target equal to the current map does
     * nothing here.
     */
    private void finishEvent() {
        switch (activeEvent.actionType) {
            case 0:
                if (activeEvent.mapId != -1) {
                    session.setEventState(activeEvent.mapId, activeEvent.spriteType, activeEvent.spriteValues);
                    if (activeEvent.mapId == GameData.getMapId()) {
                        for (int i = 0; i < sprites.length; i++) {
                            if (sprites[i] != null) {
                                if (sprites[i].getId() == activeEvent.spriteType) {
                                    sprites[i].setState(activeEvent.spriteValues);
                                    break;
                                }

                            }
                        }
                    }
                }
                if (activeEvent.chain) {
                    runEvent(activeEvent.next);
                }
                break;
            case 1:
                switch (activeEvent.mapId) {
                    case 100:
                        session.setState((byte) 4);
                        host.setScreen((byte) 12);
                        break;
                    case 101:
                        session.setState((byte) 5);
                        host.setScreen((byte) 9);
                        break;
                    case 102:
                        session.setState((byte) 5);
                        host.setScreen((byte) 10);
                        break;
                    case 103:
                        session.setState((byte) 5);
                        host.setScreen((byte) 11);
                        break;
                    default:
                        if (activeEvent.mapId != GameData.getMapId()) {
                            // A fade is used only when exactly one of the two maps is blocking. In
                            // that case update calls moveToEventTarget midway through the fade
                            // instead of here.
                            if (GameMap.isBlocking(GameData.getMapId()) && !GameMap.isBlocking(activeEvent.mapId)
                                    || !GameMap.isBlocking(GameData.getMapId()) && GameMap.isBlocking(activeEvent.mapId)) {
                                fadeStage = 0;
                                fadeTick = 7;
                            } else {
                                moveToEventTarget(activeEvent);
                            }
                        }
                        break;
                }
                break;
        }
    }

    /**
     * The player is moved before storePlayer, so the stored copy has the destination position.
     * Loading a map other than 26 also saves, then restarts the banner and reapplies the palette
     * for the new map.
     */
    private void moveToEventTarget(GameEvent event) {
        session.setState((byte) 1);
        player.setPosition(event.targetX, event.targetY);

        if (event.targetDir != player.getDirection()) {
            player.setDirection(event.targetDir);
            player.setAnimation((byte) 0);
        }

        if (event.mapId != GameData.getMapId()) {
            session.storePlayer(player);
            world.loadMap(event.mapId, this, session);
            if (event.mapId != 26) {
                session.save();
            }
            bubbleTick = 7;
            bubbleStage = 0;
            screenGraphics.reset();

            if (GameMap.isBlocking(GameData.getMapId())) {
                setMoodFrame((byte) 4);
            } else if (!GameMap.isHazard(GameData.getMapId())) {
                setMoodFrame((byte) session.moodFrame);
            } else {
                setMoodFrame((byte) 0);
            }
        }
    }

    private static String getItemName(int index) {
        if (index == -1) {
            return "";
        }
        // each name follows a marker "@" plus the letter 'A' + item index
        String items = "@Amirror@Bmirror clips 1@Cmirror clips 2@Dmirror clips 3@Emirror clips 4@Fprism@Gimperial prism@Hbright prism@Iletter from ken@Jnews clip@Kfortune note@Lnote (36365858)@Mnote (ymmot)@Npint coupon@Oglass dagger@Pburning glass@Qwire@Rhammer@Sbond@Tmap a@Umap b@Vcoins@Wglass box@Xscissor@Ypincer@Zherbal kit@[sim key@\\key a@]key b@^key to publisher@_key to ken's appartment@`mobile phone@a";
        int start = items.indexOf("@" + (char) ('A' + index));
        int end = items.indexOf("@" + (char) ('A' + index + 1));
        return items.substring(start + 2, end);
    }

    private void drawTextBox(Renderer g, int x, int y, int width, int height, String[] lines) {
        // Five lines are visible at a time. The scrollbar appears only when a page has more than
        // five lines.
        if (lines.length <= 5) {
            textScroll = 0;
        } else {
            int maxScroll = lines.length - 5;
            if (textScroll > maxScroll) {
                textScroll = maxScroll;
            }

            int thumbX = x + width - 1 - 7;
            // The thumb position and size are proportional to the scroll range. For example, 10
            // lines give maxScroll 5, six positions, and a thumb height/6 - 1 px tall. The minimum
            // height is 3 px, kept inside a full-size panel.
            int thumbY = y + 1 + (textScroll * (height) / (maxScroll + 1));
            int thumbHeight = height / (maxScroll + 1) - 1;

            if (thumbHeight < 3) {
                thumbHeight = 3;
                // Keeps a 3 px thumb from running past the bottom of a full-size panel.
                if (thumbY >= panelY + 63 - 3) {
                    thumbY = panelY + 63 - 4;
                }
            }

            GameData.drawScrollbar(g, thumbX, thumbY, 8, thumbHeight, 1365458, 0);
            g.setColor(1365458);
            g.drawLine(x + width - 1 - 7, y, x + width - 1 - 7, y + height - 1);
        }
        for (int i = textScroll; i < textScroll + 5; i++) {
            if (i < lines.length) {
                GameData.font.drawString(g, x + 4, y + 5 + (i - textScroll) * 11, lines[i]);
            }
        }

        // In state 6, the marker points at one of the page's last two lines, chosen by
        // cursorOffset and adjusted for the scroll.
        if (session.getState() == 6) {
            g.drawImageAnchored(99, x + 4, y + 5 + (lines.length - 2 + cursorOffset - textScroll) * 11, 1);
        }
    }

    /**
     * Expects "N|t text|t text...", where N is the page count. Scanning starts after index 1, so N
     * must be a single digit. Each page's first character is its type, and its text starts two
     * characters later. Types and pages are stored in matching order.
     */
    private String[][] splitDialogPages(String s, int width) {
        String[][] pages = new String[Integer.parseInt(s.substring(0, s.indexOf('|')))][];
        pageTypes = new int[pages.length];

        for (int i = 0, j = 1; i < pages.length; i++) {
            int k = s.indexOf('|', j + 1);
            if (k == -1) {
                k = s.length();
            }
            String substring = s.substring(j + 1, k);
            pageTypes[i] = Integer.parseInt(substring.substring(0, 1));
            if (pageTypes[i] == 9) {
                pages[i] = GameData.font.wrap(substring.substring(2).toCharArray(), width - 10);
            } else {
                pages[i] = GameData.font.wrap(substring.substring(2).toCharArray(), width - 50);
            }
            j = k;
        }

        return pages;
    }

    /**
     * Recolours every tile image of the map with the chosen moodColors row.
     */
    private void setMoodFrame(byte frame) {
        applyMoodColors(frame);
    }

    private void applyMoodColors(byte frame) {
        for (int i = 0; i < world.tiles.length; i++) {
            screenGraphics.replacePalette(world.tiles[i], world.tiles[i],
                    moodColors[frame][0], moodColors[frame][1], moodColors[frame][2], moodColors[frame][3]);
        }
    }

    /**
     * Clamps only horizontally to 0 to 175; y is passed through unchanged.
     */
    private static void clipRow(Renderer g, int x1, int x2, int y) {
        if (x1 < 0) {
            x1 = 0;
        }
        if (x2 >= 176) {
            x2 = 175;
        }
        g.drawLine(x1, y, x2, y);
    }

    /**
     * Mood 1 draws 70 streaks slanting 2 px across per 6 px down, and mood 2 draws 150 streaks
     * slanting 6 px. New random positions over the full 176 by 208 screen are picked every frame.
     */
    private void drawRain() {
        if (mood == 0) {
            return;
        }
        int density = 0;
        int stride = 0;
        switch (mood) {
            case 1:
                density = 70;
                stride = 1;
                break;
            case 2:
                density = 150;
                stride = 3;
                break;
        }
        screenGraphics.setColorRgb(190, 190, 190);
        for (int i = 0; i < density; i++) {
            int rx = MainCanvas.random(176);
            int ry = MainCanvas.random(208);
            screenGraphics.drawLine(rx, ry, rx + 2 * stride, ry + 6);
        }
    }
}
