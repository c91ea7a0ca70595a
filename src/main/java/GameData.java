import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's state (the map, the player's place, the items held, the sprite states per map) with
 * its save, and the tables and drawing helpers that the screens share.
 */
public final class GameData {

    /** Sizes of images 99 + k: arrows, soft-key ends, title, bottom bar, item frame and slot. */
    public static final short[] imageWidths = {9, 9, 5, 5, 8, 8, 120, 176, 24, 24};
    public static final short[] imageHeights = {5, 5, 9, 9, 16, 16, 20, 32, 24, 24};
    /** Frame sizes of sprite types 0..52 (image 50 + type). Types 49..52 share images 99..102. */
    public static final short[] frameXs = {
        20, 20, 20, 20, 20, 20, 20, 16, 16, 16, 16, 20, 20, 20, 20, 20, 20, 20, 20, 20,
        20, 22, 22, 12, 12, 16, 16, 12, 12, 12, 12, 12, 12, 12, 12, 16, 16, 20, 20, 20,
        20, 20, 20, 20, 20, 20, 20, 20, 20, 9, 9, 5, 5};
    public static final short[] frameYs = {
        22, 22, 22, 22, 22, 22, 22, 16, 16, 16, 16, 22, 22, 22, 22, 22, 22, 22, 22, 22,
        22, 22, 22, 12, 12, 16, 16, 12, 12, 12, 12, 12, 12, 12, 12, 16, 16, 22, 22, 22,
        22, 22, 22, 22, 22, 22, 22, 22, 22, 5, 5, 9, 9};
    /** Frame sizes of sprite types 55..61 (image 145 + type - 55). */
    public static final short[] npcFrameXs = {14, 14, 14, 14, 14, 14, 14};
    public static final short[] npcFrameYs = {20, 20, 20, 20, 20, 20, 20};
    /** Behaviour of each sprite type: 0 passable, 1 solid, 2 solid and walking about. */
    public static final byte[] spriteTypes = {
        1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 2, 2, 2, 2, 2,
        2, 2};
    /** Icon of each item (image 152 + icon), and the icons' sizes. */
    public static final byte[] glyphIndex = {
        0, 1, 1, 1, 1, 2, 3, 4, 5, 6, 7, 7, 7, 8, 9, 10,
        11, 12, 13, 14, 14, 15, 16, 17, 18, 19, 20, 21, 21, 21, 21, 22};
    public static final short[] glyphWidths = {
        16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16};
    public static final short[] glyphHeights = glyphWidths;

    public static final GameFont font = new GameFont(0xFFFFFF);
    public static final GameFont labelFont = new GameFont(0x14D5D2);
    public static final GameFont smallFont = font;
    public static final GameFont iconFont = labelFont;
    public static final GameFont textUtil = font;

    /** Where a new game starts: map 0, facing down. */
    private static final short startX = 88;
    private static final short startY = 110;

    private static byte mapId;
    private static byte state;

    public boolean hasSave;
    public int currentItem = -1;
    public int moodFrame;

    private boolean[] visited = new boolean[32];
    private Hashtable eventStates = new Hashtable();
    private short playerX = startX;
    private short playerY = startY;
    private byte playerDir = 2;

    public GameData() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            this.hasSave = store.getNumRecords() > 0;
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    public final byte getState() {
        return state;
    }

    public final void setState(byte s) {
        state = s;
    }

    public static void enterMap(byte id) {
        mapId = id;
    }

    public static byte getMapId() {
        return mapId;
    }

    /** The map-name bubble has run its course: the game is being played. */
    public static void onBubbleEnd() {
        state = 1;
    }

    public static boolean isActionPressed() {
        return GameCanvas.input.isActionDown();
    }

    public final void resetGame() {
        mapId = 0;
        this.playerX = startX;
        this.playerY = startY;
        this.playerDir = 2;
        this.visited = new boolean[32];
        this.eventStates.clear();
        this.currentItem = -1;
        this.moodFrame = 0;
    }

    public final void setPlayer(Player player) {
        player.setPosition(this.playerX, this.playerY);
        player.setDirection(this.playerDir);
    }

    public final void storePlayer(Player player) {
        this.playerX = (short) player.getX();
        this.playerY = (short) player.getY();
        this.playerDir = player.getDirection();
    }

    public final boolean[] getVisited() {
        return this.visited;
    }

    /** Number of items held. */
    public final int getStock() {
        int count = 0;
        for (int i = 0; i < this.visited.length; ++i) {
            if (this.visited[i]) {
                ++count;
            }
        }
        return count;
    }

    public final void addItem(int item) {
        this.visited[item] = true;
    }

    /** Takes item n away; it stays selected until the caller moves the selection. */
    public final void setCurrentItem(int item) {
        this.visited[item] = false;
        this.currentItem = item;
    }

    /** A switch is on while its item is held. */
    public final boolean checkSwitch(int item) {
        return this.visited[item];
    }

    /** A flag is set while the sprite `index` of map `group` has a stored state other than 0. */
    public final boolean checkFlag(int group, int index) {
        return this.getEventState(group, index) != 0;
    }

    public final boolean hasEventState(int map, int id) {
        return this.eventStates.containsKey(key(map, id));
    }

    public final byte getEventState(int map, int id) {
        Byte value = (Byte) this.eventStates.get(key(map, id));
        return value == null ? 0 : value.byteValue();
    }

    public final void setEventState(int map, int id, byte value) {
        this.eventStates.put(key(map, id), new Byte(value));
    }

    private static Integer key(int map, int id) {
        return new Integer(map << 16 | id & 0xFFFF);
    }

    /** Saves the game in the record store "save". */
    public final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(mapId);
            out.writeShort(this.playerX);
            out.writeShort(this.playerY);
            out.writeByte(this.playerDir);
            out.writeByte(this.currentItem);
            out.writeByte(this.moodFrame);
            for (int i = 0; i < this.visited.length; ++i) {
                out.writeBoolean(this.visited[i]);
            }
            out.writeShort(this.eventStates.size());
            for (Enumeration keys = this.eventStates.keys(); keys.hasMoreElements();) {
                Integer k = (Integer) keys.nextElement();
                out.writeInt(k.intValue());
                out.writeByte(((Byte) this.eventStates.get(k)).byteValue());
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            this.hasSave = true;
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        }
    }

    /** Loads the saved game: the map, the player's place, the items and the sprite states. */
    public final void loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            mapId = in.readByte();
            this.playerX = in.readShort();
            this.playerY = in.readShort();
            this.playerDir = in.readByte();
            this.currentItem = in.readByte();
            this.moodFrame = in.readByte();
            for (int i = 0; i < this.visited.length; ++i) {
                this.visited[i] = in.readBoolean();
            }
            this.eventStates.clear();
            for (int n = in.readShort(); n > 0; --n) {
                this.eventStates.put(new Integer(in.readInt()), new Byte(in.readByte()));
            }
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        }
    }

    /** A panel with a light border, style 0 for the menus and 1 for dialogs, and a title tab. */
    public final void drawPanel(Renderer g, int x, int y, int width, int height, byte style, String title) {
        g.setColor(style == 0 ? 0x000000 : 0x102030);
        g.fillRect(x, y, width, height);
        g.setColor(0x14D5D2);
        g.drawPolyline(new int[]{x, x + width - 1, x + width - 1, x, x},
                new int[]{y, y, y + height - 1, y + height - 1, y});
        if (title != null) {
            int tabWidth = labelFont.stringWidth(title) + 10;
            g.setColor(0x000000);
            g.fillRect(x, y - 13, tabWidth, 13);
            g.setColor(0x14D5D2);
            g.drawPolyline(new int[]{x, x, x + tabWidth - 1, x + tabWidth - 1},
                    new int[]{y, y - 13, y - 13, y});
            labelFont.drawString(g, x + 5, y - 12, title);
        }
    }

    /** A scroll bar's thumb: filled with `color`, edged with `edge`. */
    public static void drawScrollbar(Renderer g, int x, int y, int width, int height, int color, int edge) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
        g.setColor(edge);
        g.drawPolyline(new int[]{x, x + width - 1, x + width - 1, x, x},
                new int[]{y, y, y + height - 1, y + height - 1, y});
    }

    /** A soft-key label's background, its end image (103 left, 104 right) at the inner edge. */
    public static void drawSoftKeyBg(Renderer g, int x, int y, int width, byte side) {
        g.setColor(0x000000);
        g.fillRect(x, y, width, imageHeights[4]);
        g.drawImage(103 + side, side == 0 ? x + width - imageWidths[4] : x, y);
    }
}
