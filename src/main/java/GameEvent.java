import java.io.DataInputStream;
import java.io.IOException;

/**
 * An event of a map, or an item's description (GameMap.loadItems). Events are kept in GameMap's
 * lists, each event linked to the next of its list; a chained event goes on with that next one.
 */
public final class GameEvent {

    public GameEvent next;

    /** Kind 0 needs the sprite with id == tag ahead of the player, kind 1 the player in the area. */
    public byte kind;
    /** The player group it is for; 0 is any. */
    public byte group;
    public short x;
    public short y;
    public short w;
    public short h;
    public short tag;
    /** The item to use for it, or the item that a description is about. */
    public byte id;

    /** Item conditions: -1 none, 0 flagA held, 1 flagB not held, 2 both. */
    public byte condA;
    public byte flagA;
    public byte flagB;
    /** Sprite-state conditions: -1 none, 0 (varGroup, varIndex) set, 1 (varGroup2, varIndex2) clear, 2 both. */
    public byte condB;
    public byte varGroup;
    public short varIndex;
    public byte varGroup2;
    public short varIndex2;

    /** -1 none, 0 one page ("t text", t the portrait or 9), 1 pages ("n|t text|t text"). */
    public byte dialogType;
    public String text;
    public boolean chain;

    /** Item given without a sound, or -1. */
    public byte itemId;
    /** 0 takes and gives items and stores a sprite state, 1 changes the map. */
    public byte actionType;
    public byte removedItem;
    public byte slot;
    /** The map to go to (action 1) or whose sprite state is stored (action 0); -1 none. */
    public byte mapId = -1;
    /** The sprite whose state is stored (action 0). */
    public short spriteType;
    public byte spriteValues;
    public short targetX;
    public short targetY;
    public byte targetDir;

    /**
     * Reads `count` events and links each into its list: 0 search (searchEvents), 1 area
     * (areaEvents), 2 item use (itemUseEvents), 3 started by a sprite (spriteEvents).
     */
    public static void loadEvents(GameMap map, short count, DataInputStream in) throws IOException {
        GameEvent[] last = new GameEvent[4];
        for (int i = 0; i < count; ++i) {
            int list = in.readByte();
            GameEvent e = new GameEvent();
            e.kind = in.readByte();
            e.group = in.readByte();
            e.x = in.readShort();
            e.y = in.readShort();
            e.w = in.readShort();
            e.h = in.readShort();
            e.tag = in.readShort();
            e.id = in.readByte();
            e.condA = in.readByte();
            e.flagA = in.readByte();
            e.flagB = in.readByte();
            e.condB = in.readByte();
            e.varGroup = in.readByte();
            e.varIndex = in.readShort();
            e.varGroup2 = in.readByte();
            e.varIndex2 = in.readShort();
            e.dialogType = in.readByte();
            if (e.dialogType != -1) {
                e.text = in.readUTF();
            }
            e.chain = in.readBoolean();
            e.itemId = in.readByte();
            e.actionType = in.readByte();
            e.removedItem = in.readByte();
            e.slot = in.readByte();
            e.mapId = in.readByte();
            e.spriteType = in.readShort();
            e.spriteValues = in.readByte();
            e.targetX = in.readShort();
            e.targetY = in.readShort();
            e.targetDir = in.readByte();
            if (last[list] != null) {
                last[list].next = e;
            } else if (list == 0) {
                map.searchEvents = e;
            } else if (list == 1) {
                map.areaEvents = e;
            } else if (list == 2) {
                map.itemUseEvents = e;
            } else {
                map.spriteEvents = e;
            }
            last[list] = e;
        }
    }
}
