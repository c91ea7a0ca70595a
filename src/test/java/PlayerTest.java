/*
 * Tests player walking, walls and solid sprites, the camera, the sprite draw order, the search
 * reach, walker bumps and animation on map 0. start builds a new canvas on screen 14 on map 0,
 * clears the name bubble by setting bubbleStage directly and hides sprite 2. The sprite array kept
 * in sp is the screen's own, so the test can rearrange it and watch the game sort it. hold keeps a
 * key down over a number of ticks; set writes private int fields of a Sprite.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.Test;

public class PlayerTest {

    private MainCanvas c;
    private MapScreen s;
    private Player p;
    private Sprite[] sp;

    /** A new game on map 0, past the map-name bubble, with the neighbour hidden. */
    private void start() {
        GameData.enterMap((byte) 0);
        c = Emulator.canvas(14);
        s = (MapScreen) Emulator.screen(c);
        s.bubbleStage = -1;
        p = Emulator.field(s, "player");
        sp = Emulator.field(s, "sprites");
        sprite(2).setState(0);
    }

    private Sprite sprite(int id) {
        for (Sprite x : sp) {
            if (x != null && x != p && x.getId() == id) {
                return x;
            }
        }
        // Unlike MapScreenTest's lookup, a missing sprite fails the test here, naming the id.
        throw new AssertionError(id);
    }

    private void hold(int key, int ticks) {
        c.keyPressed(key);
        Emulator.tick(c, ticks);
        c.keyReleased(key);
    }

    private static void set(Sprite o, String name, int v) throws Exception {
        Field f = Sprite.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, v);
    }

    @Test
    public void heldArrowAndDigitKeysWalkThreePixelsATickUntilReleased() {
        start();
        // dir = i % 4 + 1, so arrows -1..-4 and digits '2', '8', '4', '6' each give up, down,
        // left, right (1..4); two ticks at 3 px each give 6 px.
        int[] keys = {-1, -2, -3, -4, '2', '8', '4', '6'};
        for (int i = 0; i < keys.length; i++) {
            int dir = i % 4 + 1, x = p.getX(), y = p.getY();
            int[] to = {x + (dir == 3 ? -6 : dir == 4 ? 6 : 0), y + (dir == 1 ? -6 : dir == 2 ? 6 : 0)};
            hold(keys[i], 2);
            assertEquals(dir, p.getDirection());
            assertArrayEquals(to, new int[]{p.getX(), p.getY()});
            Emulator.tick(c, 2); // released: it stands
            assertArrayEquals(to, new int[]{p.getX(), p.getY()});
        }
    }

    @Test
    public void wallsAndShownSolidSpritesStopThePlayer() {
        start();
        p.setPosition(88, 70);
        hold(-3, 30);
        // Walking left from x 88, the table stops the player at 73. With the table hidden (state
        // 0), the player goes on to the wall at 31.
        assertEquals(73, p.getX()); // the table's right edge is x 65
        sprite(1).setState(0);
        hold(-3, 30);
        assertEquals(31, p.getX()); // the wall tiles of column 0
        hold(-1, 30);
        assertEquals(43, p.getY()); // row 0
        p.setPosition(88, 110);
        // In state 1, the prism on the way right does not block; 40 ticks could move 120 px, but
        // the wall stops the player at 190.
        sprite(3).setState(1); // the prism is passable
        hold(-4, 40);
        assertEquals(190, p.getX());
    }

    @Test
    public void cameraFollowsThePlayerWithinTheMapAndSpritesSortByTopEdge() {
        start();
        // Each row holds x, y, then the expected viewX, viewY, tileStartX, tileStartY. The numbers
        // fit a camera 88 px left of and above the player, clamped from 0 to 44 on this 220 px
        // map, and split into 22 px tiles plus an offset: x 120 gives 32, which is tile 1 with
        // offset 10.
        int[][] cases = {{31, 43, 0, 0, 0, 0}, {120, 125, 10, 15, 1, 1}, {190, 198, 0, 0, 2, 2}};
        for (int[] k : cases) {
            p.setPosition(k[0], k[1]);
            Emulator.tick(c, 1);
            assertArrayEquals(new int[]{k[2], k[3], k[4], k[5]},
                    new int[]{s.viewX, s.viewY, s.tileStartX, s.tileStartY});
        }
        // Moving sprite 1 to slot 10 leaves a gap. After the ticks, the four sprites must fill
        // slots 0 to 3 in order of top edge (y - height), with the player last and slots 4 and 10
        // empty.
        sprite(3).setPosition(170, 60); // lower than the table, but its top edge is not
        sp[10] = sp[1];
        sp[1] = null;
        Emulator.tick(c, 12);
        for (int i = 0; i < 4; i++) {
            assertNotNull(sp[i]);
            assertTrue(i == 0 || sp[i - 1].getY() - sp[i - 1].getHeight() <= sp[i].getY() - sp[i].getHeight());
        }
        assertSame(sprite(3), sp[1]);
        assertSame(p, sp[3]);
        assertNull(sp[4]);
        assertNull(sp[10]);
    }

    @Test
    public void searchLooksSevenPixelsAheadInTheFacingDirection() {
        // The table's box is x 45..65, y 43..65; each place leaves a 6 px gap to it.
        int[][] sides = {{55, 91, 1, 2}, {55, 37, 2, 1}, {32, 65, 4, 3}, {78, 65, 3, 4}};
        for (int i = 0; i < sides.length; i++) {
            start();
            int key = i % 2 == 0 ? -5 : '5';
            p.setPosition(sides[i][0], sides[i][1]);
            p.setDirection((byte) sides[i][3]);
            Emulator.press(c, key);
            Emulator.tick(c, 1);
            assertFalse(s.inDialog);
            p.setDirection((byte) sides[i][2]);
            Emulator.press(c, key);
            Emulator.tick(c, 1);
            assertTrue(s.inDialog);
        }
        start();
        // One pixel further back, a 7 px gap, the search no longer reaches the table.
        p.setPosition(55, 92); // a 7 px gap
        p.setDirection((byte) 1);
        Emulator.press(c, -5);
        Emulator.tick(c, 1);
        assertFalse(s.inDialog);
    }

    @Test
    public void walkerBumpingIntoThePlayerStartsItsDialogOnce() throws Exception {
        start();
        Sprite n = sprite(2);
        for (int round = 0; round < 2; round++) {
            n.setState(1);
            // The walker is put 14 px to the right and set walking left (direction 3) for 50
            // ticks. After one tick it has not moved, because the player blocks it.
            n.setPosition(p.getX() + 14, p.getY());
            set(n, "walkDir", 3);
            set(n, "walkTicks", 50);
            Emulator.tick(c, 1);
            assertEquals(p.getX() + 14, n.getX());
            assertEquals(round == 0, s.inPrompt);
            if (round == 0) {
                assertEquals(3, ((String[][]) Emulator.field(s, "dialogPages")).length);
                // Two fires move through the three pages; the third closes the prompt and sets the
                // walker to state 2. In round two, the same bump opens nothing.
                Emulator.press(c, -5);
                Emulator.press(c, -5);
                assertTrue(s.inPrompt);
                Emulator.press(c, -5);
                assertFalse(s.inPrompt);
                assertEquals(2, n.state);
            }
        }
    }

    @Test
    public void twoFrameSpriteAnimatesAtItsSpeed() {
        start();
        GameMap world = Emulator.field(s, "world");
        world.loadMap((byte) 1, s, Emulator.<GameData>field(s, "session"));
        Sprite fire = sprite(1);
        int[] frames = new int[8];
        for (int i = 0; i < 8; i++) {
            Emulator.tick(c, 1);
            frames[i] = fire.frame;
        }
        // Sprite 1 on map 1 shows frame 0 for three ticks and then changes frame every four ticks.
        assertArrayEquals(new int[]{0, 0, 0, 1, 1, 1, 1, 0}, frames);
    }
}
