/*
 * Tests the map screen during a game: map loading, searching, using items, dialog paging and
 * scrolling, the item bar, doorways with their wipe, and ending events. start(map) builds a new
 * game on the map, like GameDataTest, and keeps its canvas, screen and session in fields. Keys go
 * through the canvas's keyPressed and keyReleased, and ticks call update and paint directly, so
 * all timing is counted in ticks. Private fields and methods are reached by reflection.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Test;

public class MapScreenTest {

    private MainCanvas c;
    private MapScreen s;
    private GameData d;

    /** A new game on the map, past its map-name bubble (fire twice). */
    private void start(int map) {
        Emulator.midlet();
        GameData.enterMap((byte) map);
        new GameData().setState((byte) 0);
        c = Emulator.canvas(14);
        s = (MapScreen) Emulator.screen(c);
        d = Emulator.field(s, "session");
        key(-5);
        key(-5);
        // A bubbleStage of -1 means no map-name bubble is showing. Two fire presses close it, and
        // only then does input reach the map.
        assertEquals(-1, s.bubbleStage);
        if (map == 0) {
            // Only map 0 has the walker hidden, so it cannot bump into the player during a test.
            sprite(2).setState(0);
        }
    }

    /**
     * The key is pressed and released with no tick in between, so only the handling done at press
     * time happens.
     */
    private void key(int k) {
        Emulator.press(c, k);
    }

    /**
     * One tick with the key held moves the player one step of 3 px; in the doorway test, for
     * example, y goes from 195 to 198.
     */
    private void walk(int k) {
        c.keyPressed(k);
        Emulator.tick(c, 1);
        c.keyReleased(k);
    }

    /**
     * Moves and turns the screen's own player, and returns that same object, so later reads show
     * its live position.
     */
    private Player player(int x, int y, int dir) {
        Player p = Emulator.field(s, "player");
        p.setPosition(x, y);
        p.setDirection((byte) dir);
        return p;
    }

    /** The sprite with the id, other than the player. */
    private Sprite sprite(int id) {
        for (Sprite x : Emulator.<Sprite[]>field(s, "sprites")) {
            if (x != null && x.getId() == id && x != Emulator.field(s, "player")) {
                return x;
            }
        }
        return null;
    }

    /**
     * The leading space lets several results be joined after map().
     */
    private String at(int id) {
        return " " + sprite(id).getX() + "," + sprite(id).getY();
    }

    private int num(String name) {
        return Emulator.<Integer>field(s, name);
    }

    private String[][] pages() {
        return Emulator.field(s, "dialogPages");
    }

    /** Name, size, and which of the four event lists are there. */
    private static String map(GameMap m) {
        return m.getMessages()[0] + " " + m.getPixelWidth() + "x" + m.getPixelHeight() + " "
                + (m.searchEvents != null ? 1 : 0) + (m.areaEvents != null ? 1 : 0)
                + (m.itemUseEvents != null ? 1 : 0) + (m.spriteEvents != null ? 1 : 0);
    }

    @Test
    public void sampleMapsAndItemDescriptionsLoad() {
        start(0);
        GameMap m = Emulator.field(s, "world");
        assertEquals("home 220x220 1111 55,65 132,153 170,109", map(m) + at(1) + at(2) + at(3));
        assertEquals(0, sprite(3).state);
        // loadMap reuses the same GameMap and screen and replaces the sprites, so at(1) and at(2)
        // then show map 1's sprites.
        m.loadMap((byte) 1, s, d);
        assertEquals("the street 264x176 1100 66,43 132,109", map(m) + at(1) + at(2));
        assertEquals(1, ((Player) sprite(2)).group);
        m.loadMap((byte) 7, s, d);
        assertEquals("the mirror hall 176x132 1110 77,43 143,87", map(m) + at(1) + at(2));
        String items = "";
        // The item descriptions form a list linked by next; each entry is added as id:text;.
        for (GameEvent e = m.itemDescriptions; e != null; e = e.next) {
            items += e.id + ":" + e.text + ";";
        }
        assertTrue(items, items.startsWith("5:9 a prism.") && items.contains(";8:9 a letter from ken")
                && items.endsWith(";17:9 a heavy hammer.;"));
    }

    /** Fire facing the table gives the letter once, with a one-page dialog. */
    @Test
    public void searchingTheTableGivesAndSelectsTheLetterOnce() {
        start(0);
        player(55, 88, 1);
        // The search only acts on the tick after fire. The letter (8) is then held and selected at
        // once, before its single page is closed.
        key(-5);
        Emulator.tick(c, 1);
        assertTrue(s.inDialog);
        assertEquals(1, pages().length);
        assertTrue(d.checkSwitch(8));
        assertEquals(8, d.currentItem);
        key(-5);
        assertFalse(s.inDialog);
        assertEquals("2 2", sprite(1).state + " " + d.getEventState(0, 1));
        // A second search at the same place opens no dialog, because the table's event has run
        // already.
        key(-5);
        Emulator.tick(c, 1);
        assertFalse(s.inDialog);
    }

    /** '0' uses the selected item: the letter by the water shows the prism; the hammer is described. */
    @Test
    public void usingItemsRunsTheirEventOrShowsTheirDescription() {
        start(0);
        Player p = player(152, 105, 4);
        d.addItem(8);
        d.currentItem = 8;
        // Using the letter by the water removes it at once and clears the selection to -1. The
        // following fires move through the prism's event until item 5 is held and sprite 3 is
        // hidden again.
        key('0');
        assertTrue(s.inDialog);
        assertFalse(d.checkSwitch(8));
        assertEquals(-1, d.currentItem);
        key(-5);
        assertEquals("1 1", sprite(3).state + " " + d.getEventState(0, 3));
        key(-5);
        Emulator.tick(c, 1);
        key(-5);
        assertTrue(d.checkSwitch(5));
        assertEquals(0, sprite(3).state);
        d.addItem(17);
        d.currentItem = 17;
        key('0');
        // The hammer has no use event here, so its description is shown as one page and the item
        // stays held.
        assertArrayEquals(new String[]{"a heavy hammer."}, pages()[0]);
        key(-5);
        assertFalse(s.inDialog);
        assertTrue(d.checkSwitch(17));
        assertNotEquals("the player is still shown", 0, p.state);
    }

    /** Fire turns the neighbour's pages, up/down scroll the long one; it runs once. */
    @Test
    public void neighbourDialogPagesScrollsAndRunsOnce() {
        start(0);
        s.activateEventByTag(2);
        assertTrue(s.inPrompt);
        assertEquals(3, pages().length);
        key(-5);
        assertEquals(1, num("pageIndex"));
        int lines = pages()[1].length;
        assertTrue(lines > 5);
        // Scrolling reacts at once on press (1), stays the same on the next tick, then repeats
        // every second tick (2). After 2*lines ticks it is held at lines-5, so five rows show; for
        // example, 8 lines stop at 3.
        c.keyPressed(-2);
        assertEquals(1, num("textScroll"));
        Emulator.tick(c, 1);
        assertEquals(1, num("textScroll"));
        Emulator.tick(c, 1);
        assertEquals(2, num("textScroll"));
        Emulator.tick(c, 2 * lines);
        c.keyReleased(-2);
        assertEquals(lines - 5, num("textScroll"));
        key(-1);
        assertEquals(lines - 6, num("textScroll"));
        // Turning to the next page sets the scroll back to 0; fire on the last page closes the
        // prompt and sets sprite 2 to state 2 and flag (0,2).
        key(-5);
        assertEquals(2, num("pageIndex"));
        assertEquals(0, num("textScroll"));
        key(-5);
        assertFalse(s.inPrompt);
        assertEquals(2, sprite(2).state);
        assertTrue(d.checkFlag(0, 2));
        // Once flag (0,2) is set, the same tag opens no prompt again.
        s.activateEventByTag(2);
        assertFalse(s.inPrompt);
    }

    /** '*' and '#' step the selection through held items, stopping at the ends, and name it. */
    @Test
    public void barSelectionStepsThroughHeldItems() {
        start(0);
        // With nothing held, '#' changes nothing: the selection stays -1, there is no highlight
        // time and no tooltip.
        key('#');
        assertEquals(-1, d.currentItem);
        assertEquals(0, s.highlightTimer);
        assertNull(Emulator.field(s, "tooltipText"));
        d.addItem(5);
        d.addItem(8);
        d.addItem(17);
        d.currentItem = 5;
        String seen = "";
        // '#' steps to the next held item and '*' to the previous one; neither wraps around, so
        // the third press repeats the last item held.
        for (int k : new int[]{'#', '#', '#', '*', '*', '*'}) {
            key(k);
            seen += d.currentItem + " " + Emulator.field(s, "tooltipText") + ",";
        }
        assertEquals("8 letter from ken,17 hammer,17 hammer,8 letter from ken,5 prism,5 prism,", seen);
        assertEquals(30, s.highlightTimer);
    }

    /** The doorway needs the prism; map 1 is entered at once, map 7 behind the wipe. */
    @Test
    public void doorwaysChangeMapsWithBubbleSaveAndWipe() throws Exception {
        start(0);
        Player p = player(110, 195, 2);
        // Without the prism, the step down reaches y 198 but stays on map 0. The walk up goes back
        // before the prism is added and down is tried again.
        walk(-2);
        assertEquals("198 0", p.getY() + " " + GameData.getMapId());
        walk(-1);
        d.addItem(5);
        walk(-2);
        // Map 1 is entered at once at 55,87 facing 4, with its name bubble at stage 0.
        assertEquals("1 55,87,4 0", GameData.getMapId() + " " + p.getX() + "," + p.getY() + ","
                + p.getDirection() + " " + s.bubbleStage);
        key(-5);
        key(-5);
        player(240, 87, 4);
        walk(-4);
        // This exit starts the wipe at fadeStage 0 instead of changing the map. The map stays 1
        // for six ticks, and the seventh switches to map 7 at 55,65 with fadeStage 1.
        assertEquals(0, s.fadeStage);
        Emulator.tick(c, 6);
        assertEquals(1, GameData.getMapId());
        Emulator.tick(c, 1);
        assertEquals("1 7 55,65", s.fadeStage + " " + GameData.getMapId() + " " + p.getX() + "," + p.getY());
        Emulator.tick(c, 7);
        // Seven more ticks end the wipe (-1), and then map 7's name bubble is at stage 0.
        assertEquals("-1 0", s.fadeStage + " " + s.bubbleStage);
    }

    /** The prism on the queen ends on screen 10; each ending event of map 7 leads to its screen. */
    @Test
    public void endingEventsLeadToTheirScreens() throws Exception {
        start(7);
        player(77, 69, 1);
        d.addItem(5);
        d.currentItem = 5;
        key('0');
        key(-5);
        // Using the prism on the queen leads to screen 10 and stores state 5.
        assertEquals("10 5", c.getScreenId() + " " + d.getState());
        Field active = MapScreen.class.getDeclaredField("activeEvent");
        Method finish = MapScreen.class.getDeclaredMethod("finishEvent");
        active.setAccessible(true);
        finish.setAccessible(true);
        GameMap m = Emulator.field(s, "world");
        String ends = "";
        for (GameEvent list : new GameEvent[]{m.searchEvents, m.areaEvents, m.itemUseEvents}) {
            for (GameEvent e = list; e != null; e = e.next) {
                // Only events of action type 1 with a target of 100 or more are endings. Each gets
                // a fresh game and is finished directly, so that one ending cannot affect the
                // next; m still refers to the first map object, whose lists are only read.
                if (e.actionType == 1 && e.mapId >= 100) {
                    start(7);
                    active.set(s, e);
                    finish.invoke(s);
                    ends += e.mapId + ":" + c.getScreenId() + "," + d.getState() + " ";
                }
            }
        }
        // The entries come in list order; only ending 100 stores state 4 and leads to screen 12,
        // and the others store 5.
        assertEquals("100:12,4 103:11,5 101:9,5 102:10,5 ", ends);
    }
}
