/*
 * Tests the menu screens outside of play: title, confirm and no-save screens, pause, settings,
 * instructions, endings and splash. Before each test, state is stored as 0 and sound is off, so
 * every test starts from the title's case. open builds a new canvas straight on a screen id, keys
 * presses and releases each code in turn, and get reads a private field of the screen shown.
 */
import static org.junit.Assert.*;

import data.StoryTexts;
import org.junit.Before;
import org.junit.Test;

public class MenuScreenTest {

    private MainCanvas c;

    @Before
    public void titleState() {
        Emulator.midlet();
        new GameData().setState((byte) 0);
        Sound.set(false);
    }

    private void open(int screen) {
        c = Emulator.canvas(screen);
    }

    private void keys(int... codes) {
        for (int k : codes) {
            Emulator.press(c, k);
        }
    }

    private void at(int screen) {
        assertEquals(screen, c.getScreenId());
    }

    private <T> T get(String name) {
        return Emulator.field(Emulator.screen(c), name);
    }

    /**
     * Gives the text of the entry at the selected index.
     */
    private String label() {
        return this.<String[]>get("menuItems")[this.<Integer>get("selected")];
    }

    @Test
    public void titleMenuWrapsBothWaysAndLeadsToEachScreen() {
        // Up from the first entry wraps to about, and down from there wraps back. '2' and '8' act
        // like up and down.
        open(3);
        keys(-1);
        assertEquals("about", label());
        keys('8');
        assertEquals("new game", label());
        keys('2');
        assertEquals("about", label());
        keys(-2);
        assertEquals("new game", label());
        keys(-2, -2, -5);
        at(4);
        keys(-7);
        at(3);
        // Back to the title starts the selection again at new game, so up twice leads to screen 5
        // and up once (then '5' as fire) to about, screen 6.
        keys(-1, -1, -5);
        at(5);
        keys(-7, -1, '5');
        at(6);
        keys(-7);
        at(3);
    }

    /** With a save, new game asks first (7, back to the title); load game with none tells so (8). */
    @Test
    public void newAndLoadGameFollowTheSave() {
        open(3);
        GameData data = get("gameData");
        data.hasSave = true;
        keys(-5);
        at(7);
        keys(-7);
        at(3);
        // hasSave is the only thing switched between the two cases: with a save, fire stops on 7;
        // without one, it goes straight into the game.
        data.hasSave = false;
        keys(-5);
        at(14);
        open(3);
        // Load game is second; with no save it goes to screen 8, and fire there starts a new game.
        keys(-2, -5);
        at(8);
        keys(-5);
        at(14);
    }

    @Test
    public void pauseAndSettingsListsStopAtTheirEndsAndSettingsReturnsToTheGame() {
        open(14);
        Screen game = Emulator.screen(c);
        keys(-7);
        at(13);
        // The pause list does not wrap: up at resume stays there, and three downs stop at back to
        // title, the last entry.
        keys(-1);
        assertEquals("resume game", label());
        keys(-2, -2, -2);
        assertEquals("back to title", label());
        // '2' moves up one, to the entry above back to title, which opens settings. Settings has
        // two entries, sound and vibration, and does not wrap.
        keys('2', -5);
        at(4);
        keys('2');
        assertEquals("sound", label());
        keys('8', '8');
        assertEquals("vibration", label());
        // Back from settings opened in a game returns to that same screen object and stores state
        // 2.
        keys(-7);
        at(14);
        assertEquals(2, new GameData().getState());
        assertSame(game, Emulator.screen(c));
    }

    @Test
    public void settingsToggleSoundAndVibration() {
        Sound.setVibration(true);
        open(4);
        // values is filled on a tick and kept as the same array, so later ticks can be checked
        // through the same reference.
        Emulator.tick(c, 1);
        String[] values = get("values");
        assertArrayEquals(new String[]{"off", "on"}, values);
        // Turning sound on starts track 0. '8' moves to vibration, and '5' turns it off.
        keys(-5, '8', '5');
        assertEquals(0, Sound.track);
        Emulator.tick(c, 1);
        assertArrayEquals(new String[]{"on", "off"}, values);
        keys('2', -6);
        Emulator.tick(c, 1);
        assertArrayEquals(new String[]{"off", "off"}, values);
        assertFalse(Sound.isOn() || Sound.isVibration());
        // Opened from the title, with state 0, back from settings returns to the title, not to a
        // game.
        keys(-7);
        at(3);
    }

    /** The help text scrolls to its last line but no further; a held key repeats every 2 ticks. */
    @Test
    public void instructionsScrollToTheEndOfTheHelpText() {
        open(5);
        String[] lines = get("menuItems");
        int rows = get("visibleRows");
        assertTrue(lines.length > rows);
        for (String line : lines) {
            // One down press per line is more than needed; the scroll stops at lines.length -
            // rows.
            keys(-2);
        }
        Emulator.tick(c, 1);
        assertEquals(lines.length - rows, (int) get("selected"));
        assertTrue(StoryTexts.helpText.endsWith(lines[lines.length - 1]));
        // Holding up for four ticks moves 3 rows: one at press time and one each on ticks 2 and 4.
        // Nothing moves after release.
        c.keyPressed(-1);
        Emulator.tick(c, 4);
        c.keyReleased(-1);
        Emulator.tick(c, 4);
        assertEquals(lines.length - rows - 3, (int) get("selected"));
    }

    @Test
    public void eachEndingShowsItsOwnTextAndSkipsToTheTitle() {
        String[] texts = {StoryTexts.loseMessage, StoryTexts.queenDefeatedEnding,
            StoryTexts.queenDeadEnding, StoryTexts.queenWonEnding};
        // Screens 9 to 12 show the texts in that order; only 12 is titled game over. The screen's
        // lines joined with spaces give back the whole text, and fire goes to the title.
        for (int n = 9; n <= 12; n++) {
            open(n);
            Emulator.tick(c, 1);
            assertEquals(n == 12 ? "game over" : "the end", get("title"));
            assertEquals(texts[n - 9], String.join(" ", this.<String[]>get("menuItems")));
            keys(-5);
            at(3);
        }
    }

    @Test
    public void splashGoesOnAfter30Ticks() {
        open(1);
        // The splash stays for 30 ticks and goes to screen 2 on the 31st.
        Emulator.tick(c, 30);
        at(1);
        Emulator.tick(c, 1);
        at(2);
    }
}
