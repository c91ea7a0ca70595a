/*
 * Tests how game state is started, saved and loaded, and two private rules of the map screen:
 * event conditions and what happens to the selection when an item is taken. Each test starts from
 * game(map), which puts a new game on the given map on screen 14 of the running MIDlet. The
 * current map id is static in GameData, so every test sets it before building a canvas. The tests
 * reach private fields through Emulator.field and private methods through reflection, and then
 * call those members directly.
 */
import static org.junit.Assert.*;

import java.lang.reflect.*;
import java.util.Arrays;
import org.junit.Test;

public class GameDataTest {

    /**
     * Creating the canvas last means the new game screen is built on the map that enterMap set and
     * on state 0, which setState has just stored. The MIDlet has to be running before either of
     * these steps.
     */
    private static MainCanvas game(int map) {
        Emulator.midlet();
        GameData.enterMap((byte) map);
        new GameData().setState((byte) 0);
        return Emulator.canvas(14);
    }

    /**
     * Sets state 0 on every sprite with id 2 in the screen's sprite array; MapScreenTest calls
     * this sprite the neighbour. State 0 hides it, so it cannot walk into the player and open its
     * dialog while the test runs ticks.
     */
    private static void hideWalker(MainCanvas c) {
        for (Sprite s : Emulator.<Sprite[]>field(Emulator.screen(c), "sprites")) {
            if (s != null && s.getId() == 2) {
                s.setState(0);
            }
        }
    }

    /**
     * Returns the screen's own session object, so changes the test makes to it also reach the
     * running game.
     */
    private static GameData data(MainCanvas c) {
        return Emulator.field(Emulator.screen(c), "session");
    }

    private static Player player(MainCanvas c) {
        return Emulator.field(Emulator.screen(c), "player");
    }

    private static void assertPlayer(Player p, int x, int y, int dir) {
        assertEquals(x, p.getX());
        assertEquals(y, p.getY());
        assertEquals(dir, p.getDirection());
    }

    @Test
    public void newGameStartsOnMapZeroAtTheStartWithNoItems() {
        MainCanvas c = game(0);
        assertEquals(0, GameData.getMapId());
        assertPlayer(player(c), 88, 110, 2);
        assertEquals(0, data(c).getStock());
        assertEquals(-1, data(c).currentItem);
    }

    /** Going through the doorway to map 1 saves; loading restores it, also by the title menu. */
    @Test
    public void mapChangeSavesTheGameAndLoadingRestoresIt() {
        // Each value set here is distinct from a new game's value, so each assertion after the
        // load shows it came from the save: item 17 is selected, (0,1) is 2 and (0,3) is stored as
        // 0.
        MainCanvas c = game(0);
        GameData d = data(c);
        hideWalker(c);
        d.addItem(5);
        d.addItem(17);
        d.currentItem = 17;
        d.setEventState(0, 1, (byte) 2);
        d.setEventState(0, 3, (byte) 0);
        d.moodFrame = 3;
        Emulator.tick(c, 35);
        // The player is moved in front of the doorway and down is held for three ticks, which
        // walks it onto map 1. Item 5, which the doorway needs, is already held.
        player(c).setPosition(110, 190);
        c.keyPressed(-2);
        Emulator.tick(c, 3);
        c.keyReleased(-2);
        assertEquals(1, GameData.getMapId());

        // Setting the map back to 0 here means the check after loadGame can only pass if map 1 was
        // read back from the save.
        GameData.enterMap((byte) 0);
        GameData loaded = new GameData();
        assertTrue(loaded.hasSave);
        loaded.loadGame();
        assertEquals(1, GameData.getMapId());
        // After setPlayer, the player stands at the saved place: 55,87 facing 4, which is where
        // the player enters map 1.
        Player p = Player.create((short) 0);
        loaded.setPlayer(p);
        assertPlayer(p, 55, 87, 4);
        assertEquals(2, loaded.getStock());
        assertTrue(loaded.checkSwitch(5) && loaded.checkSwitch(17));
        assertEquals(17, loaded.currentItem);
        assertEquals(2, loaded.getEventState(0, 1));
        // Event (0,3) was stored with the value 0 and still counts as present, while (0,2) was
        // never set; so hasEventState tells a stored zero apart from a missing entry.
        assertTrue(loaded.hasEventState(0, 3));
        assertFalse(loaded.hasEventState(0, 2));
        assertEquals(3, loaded.moodFrame);

        // From a new title screen, down then fire picks the second entry, load game. Because a
        // save exists, this goes straight into play on the loaded map.
        GameData.enterMap((byte) 0);
        MainCanvas title = Emulator.canvas(3);
        Emulator.press(title, -2);
        Emulator.press(title, -5);
        assertEquals(14, title.getScreenId());
        assertEquals(1, GameData.getMapId());
        d = data(title);
        assertTrue(d.checkSwitch(5) && d.checkSwitch(17));
        assertEquals(17, d.currentItem);
        assertPlayer(player(title), 55, 87, 4);
    }

    /** "new game" over a save asks on screen 7; confirming starts afresh and keeps the save. */
    @Test
    public void newGameOverASaveAsksFirstThenStartsAfresh() {
        // Without the explicit save() there would be no save, and new game would go straight to
        // screen 14 instead of stopping on the confirm screen.
        MainCanvas c = game(1);
        GameData d = data(c);
        d.addItem(17);
        d.currentItem = 17;
        d.setEventState(1, 1, (byte) 2);
        d.save();
        Emulator.press(c, -6);
        Emulator.press(c, -2);
        Emulator.press(c, -5);
        assertEquals(7, c.getScreenId());
        Emulator.press(c, -5);
        assertEquals(14, c.getScreenId());
        // The session is read again from the screen now shown, because the checks below are about
        // the fresh game, not the old session object.
        d = data(c);
        assertEquals(0, GameData.getMapId());
        assertPlayer(player(c), 88, 110, 2);
        assertEquals(0, d.getStock());
        assertEquals(-1, d.currentItem);
        assertFalse(d.hasEventState(1, 1));
        // Starting afresh clears items, selection and events, but the save is still on record,
        // both in the new session and for a GameData read anew.
        assertTrue(d.hasSave && new GameData().hasSave);
    }

    /** Held: 5, not 8. Stored: (0,1)=2, (0,3)=0, (1,1) none. */
    @Test
    public void eventConditionsTestItemsHeldAndSpriteStatesSet() throws Exception {
        // Column rules, read from the table: condA 0 passes when flagA is held, 1 when flagB is
        // not held, 2 when both hold, and -1 skips the item test. condB 0 passes when the state at
        // (varGroup,varIndex) is non-zero: (0,1)=2 passes, (0,3)=0 fails, (1,1) is unset and
        // fails. condB 1 passes when (varGroup2,varIndex2) is zero or unset, 2 needs both, and 5
        // never passes. The row {0,8,0,0,...} shows that both conditions must pass.
        MainCanvas c = game(0);
        GameData d = data(c);
        d.addItem(5);
        d.setEventState(0, 1, (byte) 2);
        d.setEventState(0, 3, (byte) 0);
        Method check = MapScreen.class.getDeclaredMethod("checkEventConditions", GameEvent.class);
        check.setAccessible(true);
        // condA, flagA, flagB, condB, varGroup, varIndex, varGroup2, varIndex2, passes
        int[][] table = {
            {-1, 0, 0, -1, 0, 0, 0, 0, 1},
            {0, 5, 0, -1, 0, 0, 0, 0, 1}, {0, 8, 0, -1, 0, 0, 0, 0, 0},
            {1, 0, 8, -1, 0, 0, 0, 0, 1}, {1, 0, 5, -1, 0, 0, 0, 0, 0},
            {2, 5, 8, -1, 0, 0, 0, 0, 1}, {2, 8, 8, -1, 0, 0, 0, 0, 0}, {2, 5, 5, -1, 0, 0, 0, 0, 0},
            {-1, 0, 0, 0, 0, 1, 0, 0, 1}, {-1, 0, 0, 0, 0, 3, 0, 0, 0}, {-1, 0, 0, 0, 1, 1, 0, 0, 0},
            {-1, 0, 0, 1, 0, 0, 0, 3, 1}, {-1, 0, 0, 1, 0, 0, 0, 1, 0}, {-1, 0, 0, 1, 0, 0, 1, 1, 1},
            {-1, 0, 0, 2, 0, 1, 0, 3, 1}, {-1, 0, 0, 2, 0, 3, 0, 3, 0}, {-1, 0, 0, 2, 0, 1, 0, 1, 0},
            {0, 8, 0, 0, 0, 1, 0, 0, 0}, {-1, 0, 0, 5, 0, 1, 0, 3, 0}};
        for (int[] r : table) {
            GameEvent e = new GameEvent();
            e.condA = (byte) r[0];
            e.flagA = (byte) r[1];
            e.flagB = (byte) r[2];
            e.condB = (byte) r[3];
            e.varGroup = (byte) r[4];
            e.varIndex = (short) r[5];
            e.varGroup2 = (byte) r[6];
            e.varIndex2 = (short) r[7];
            // The row printed as the message shows which case failed.
            assertEquals(Arrays.toString(r), r[8] == 1, check.invoke(Emulator.screen(c), e));
        }
    }

    /** Taking the selected item selects the nearest earlier item held, else the nearest later. */
    @Test
    public void takingTheSelectedItemMovesTheSelection() throws Exception {
        MainCanvas c = game(0);
        GameData d = data(c);
        GameEvent take = new GameEvent();
        take.removedItem = 8;
        take.slot = -1;
        Screen m = Emulator.screen(c);
        Field f = MapScreen.class.getDeclaredField("activeEvent");
        f.setAccessible(true);
        f.set(m, take);
        Method apply = MapScreen.class.getDeclaredMethod("applyEventEffects");
        apply.setAccessible(true);
        // The array returned is the session's own, so writing to it changes which items are held.
        boolean[] held = d.getVisited();
        held[5] = held[8] = held[17] = true;
        d.currentItem = 8;
        apply.invoke(m);
        assertEquals(5, d.currentItem);
        held[5] = false;
        // Item 8 is held again so that the second removal has something to take. With 5 dropped,
        // nothing earlier than 8 is held, so the selection moves forward to 17.
        held[8] = true;
        d.currentItem = 8;
        apply.invoke(m);
        assertEquals(17, d.currentItem);
    }
}
