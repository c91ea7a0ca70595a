/*
 * Reads item and map data from packed resource streams, builds the tile grid and a per-cell
 * walkability grid, creates each map's sprites and hands them to the screen, then lets
 * GameEvent.loadEvents fill the event lists from the same stream. The constructor expands a packed
 * bit set into walkableTiles and loads the item list once. loadMap must run before getTile,
 * canMoveTo, getMessages or the size getters, because tiles, walkable, messages and the pixel
 * sizes are only set there. The three static byte tables have 27 entries each and are indexed by
 * map id, as are the calls into them from loadMap, isBlocking and isHazard.
 */
import java.io.DataInputStream;

/**
 * Tile map loader, collision, and game data tables.
 */
public final class GameMap {
    /** Music track indices per map. */
    public static final byte[] musicTracks = 
            {8,4,6,4,10,3,10,10,3,4,4,9,8,6,13,6,12,13,11,12,10,12,11,7,7,3,5};
    /**
     * Read by isBlocking, one entry per map id; an entry of 1 makes it return true.
     */
    public static final byte[] blockingTable = 
            {0,0,0,0,0,0,0,1,1,1,1,1,1,1,0,0,1,1,1,1,1,1,0,0,0,1,1};
    /**
     * Read by isHazard in the same way, one entry per map id.
     */
    public static final byte[] hazardTable = 
            {1,0,1,0,1,1,1,1,1,0,0,1,1,1,0,1,1,0,0,1,1,1,0,1,1,1,1};

    /**
     * Walkability per tile id, stored at index id - 1, so ids 1 to 62 fit; tile 0 never looks
     * here.
     */
    private boolean[] walkableTiles;
    // --- Game event linked lists ---
    public GameEvent spriteEvents;
    public GameEvent areaEvents;
    public GameEvent itemUseEvents;
    public GameEvent searchEvents;
    /**
     * Filled once by loadItems and left alone by clearEvents, unlike the other lists, so item data
     * outlives map changes.
     */
    public GameEvent itemDescriptions;
    /**
     * Replaced on each map load from the short values that follow the sprite records.
     */
    public short[] spawnIndices;

    // --- Current map data ---
    private String[] messages;
    /**
     * Map size in tiles; the pixel sizes below are these times 22.
     */
    private short mapCols;
    private short mapRows;
    private int pixelWidth;
    private int pixelHeight;
    /**
     * Indexed [column][row] in tile units, not pixels.
     */
    short[][] tiles;
    /**
     * Same shape as tiles, derived from it through walkableTiles when the map loads.
     */
    private boolean[][] walkable;

    public GameMap() {
        this.walkableTiles = new boolean[62];
        // Each int packs 31 flags. The inner loop walks slots 30 down to 0 while shifting right,
        // so the lowest bit lands at slot word*31 + 30 and the highest used bit at word*31; a zero
        // bit means walkable. The two words fill all 62 slots.
        int[] bits = new int[]{997855, 1203765248};
        for (int word = 0; word < bits.length; ++word) {
            for (int bit = 30; bit >= 0; --bit) {
                this.walkableTiles[word * 31 + bit] = bits[word] % 2 == 0;
                bits[word] >>= 1;
            }
        }
        // Runs once per GameMap; any read failure inside is discarded, leaving itemDescriptions
        // empty or partly built.
        this.loadItems();
    }

    private void clearEvents() {
        this.spriteEvents = null;
        this.areaEvents = null;
        this.itemUseEvents = null;
        this.searchEvents = null;
    }

    private void loadItems() {
        try {
            DataInputStream in = ResourceLoader.openStream("/items");
            short count = in.readShort();
            // last tracks the tail so each record is appended in file order in a single pass.
            GameEvent last = this.itemDescriptions;
            for (int i = 0; i < count; ++i) {
                GameEvent event = new GameEvent();
                event.id = in.readByte();
                event.condA = in.readByte();
                // condA decides which flag bytes follow in the stream: 0 reads flagA, 1 reads
                // flagB, 2 reads both, and any other value reads neither, so the rest of the
                // record is read from a different offset in each case.
                switch (event.condA) {
                    case 0:
                        event.flagA = in.readByte();
                        break;
                    case 1:
                        event.flagB = in.readByte();
                        break;
                    case 2:
                        event.flagA = in.readByte();
                        event.flagB = in.readByte();
                        break;
                }
                event.dialogType = in.readByte();
                // A dialogType of -1 means the record carries no UTF string.
                if (event.dialogType != -1) {
                    event.text = in.readUTF();
                }
                event.removedItem = in.readByte();
                event.slot = in.readByte();
                event.chain = in.readBoolean();
                // The first record becomes the list head; later ones are linked onto the previous
                // tail.
                if (this.itemDescriptions == null) {
                    last = this.itemDescriptions = event;
                } else {
                    last = last.next = event;
                }
            }
            in.close();
        } catch (Exception e) {}
    }

    /** Loads and populates a map from resources. */
    public final void loadMap(byte mapId, MapScreen screen, GameData gameData) {
        // The event lists are cleared and the map is registered with GameData before reading, so
        // an exception below still leaves the previous map's events gone.
        screen.resetSprites();
        this.clearEvents();
        GameData.enterMap(mapId);

        try {
            DataInputStream in = ResourceLoader.openStream("/maps");
            // The header is a count followed by count + 1 offsets. After the table the stream is
            // skipped forward by offsets[mapId], so the offsets are relative to the first byte
            // past the table: with offsets {0, 500, ...}, map 1 starts 500 bytes after it.
            int[] offsets = new int[in.readInt() + 1];
            for (int i = 0; i < offsets.length; ++i) {
                offsets[i] = in.readInt();
            }
            in.skip(offsets[mapId]);

            // eventCount is read now but only used at the end, after tiles, sprites and spawn
            // indices, because the stream is read strictly in sequence.
            short eventCount = in.readShort();
            short spriteCount = in.readShort();
            this.mapCols = in.readShort();
            this.mapRows = in.readShort();
            // Tiles are 22 pixels square: a map 20 columns wide gives a pixelWidth of 440.
            this.pixelWidth = this.mapCols * 22;
            this.pixelHeight = this.mapRows * 22;

            this.messages = GameData.textUtil.wrap(
                    in.readUTF().toCharArray(), 
                    166);
            this.tiles = new short[this.mapCols][this.mapRows];
            this.walkable = new boolean[this.mapCols][this.mapRows];

            // Tile values are stored column by column, all rows of column 0 first. Tile 0 is never
            // walkable; tile n takes walkableTiles[n - 1].
            for (int col = 0; col < this.mapCols; ++col) {
                for (int row = 0; row < this.mapRows; ++row) {
                    this.tiles[col][row] = in.readShort();
                    this.walkable[col][row] = 
                            this.tiles[col][row] == 0 ? false : 
                            this.walkableTiles[this.tiles[col][row] - 1];
                }
            }

            // Load sprites
            for (int s = 0; s < spriteCount; ++s) {
                // Each sprite record is x, y, type and id as shorts, then a visibility flag.
                short x = in.readShort();
                short y = in.readShort();
                short type = in.readShort();
                short id = in.readShort();
                boolean visible = in.readBoolean();
                Sprite sprite;

                // Types below 53 use image 50 + type and the frame tables at index type; 53 and 54
                // are built by Player.create; higher types use image 145 + type - 55 and the NPC
                // tables, so type 57 uses image 147 and npcFrameXs[2].
                if (type < 53) {
                    // Types 7, 9, 25 and 35 pair with type + 1 and their partners 8, 10, 26 and 36
                    // with type - 1, so each pair shows the same two images in opposite order:
                    // type 9 shows 59 then 60, type 10 shows 60 then 59. Each pair then gets one
                    // shared animation speed below.
                    switch (type) {
                        case 7:
                        case 9:
                        case 25:
                        case 35:
                            sprite = new Sprite((byte) 2);
                            sprite.addFrame(0, 
                                    (short) (50 + type), 
                                    GameData.frameXs[type], 
                                    GameData.frameYs[type]);
                            sprite.addFrame(1, 
                                    (short) (50 + type + 1), 
                                    GameData.frameXs[type + 1], 
                                    GameData.frameYs[type + 1]);
                            break;
                        case 8:
                        case 10:
                        case 26:
                        case 36:
                            sprite = new Sprite((byte) 2);
                            sprite.addFrame(0, 
                                    (short) (50 + type), 
                                    GameData.frameXs[type], 
                                    GameData.frameYs[type]);
                            sprite.addFrame(1, 
                                    (short) (50 + type - 1), 
                                    GameData.frameXs[type - 1], 
                                    GameData.frameYs[type - 1]);
                            break;
                        default:
                            sprite = new Sprite((byte) 1);
                            sprite.addFrame(0, 
                                    (short) (50 + type), 
                                    GameData.frameXs[type], 
                                    GameData.frameYs[type]);
                    }

                    // Animation speed
                    switch (type) {
                        case 7:
                        case 8:
                            sprite.animSpeed = 4;
                            break;
                        case 9:
                        case 10:
                            sprite.animSpeed = 10;
                            break;
                        case 25:
                        case 26:
                            sprite.animSpeed = 4;
                            break;
                        case 35:
                        case 36:
                            sprite.animSpeed = 10;
                            break;
                        default:
                            sprite.animSpeed = 1;
                    }
                } else {
                    switch (type) {
                        case 53:
                            sprite = Player.create((short) 1);
                            break;
                        case 54:
                            sprite = Player.create((short) 2);
                            break;
                        default:
                            sprite = new Sprite((byte) 1);
                            sprite.addFrame(0, 
                                    (short) (145 + type - 55), 
                                    GameData.npcFrameXs[type - 55], 
                                    GameData.npcFrameYs[type - 55]);
                    }
                }

                // spriteTypes is indexed by the raw type in every branch, including the player and
                // NPC types, so it needs an entry for every type that appears in map data.
                sprite.setType(GameData.spriteTypes[type]);
                sprite.setPosition(x, y);
                sprite.setId(id);
                sprite.setActive(visible);

                // Restore saved state
                if (gameData.hasEventState(mapId, id)) {
                    // A state saved for this map and sprite id wins. Otherwise types 21, 22 and 49
                    // to 52 start in state 1 and that state is saved at once, so a later visit
                    // takes the saved branch instead.
                    sprite.setState(gameData.getEventState(mapId, id));
                } else if (type == 21 ||
                           type == 22 ||
                           type == 49 ||
                           type == 50 ||
                           type == 51 ||
                           type == 52) {
                    sprite.setState(1);
                    gameData.setEventState(mapId, id, 
                            (byte) 1);
                }

                screen.addSprite(sprite);
            }

            // The spawn table is a count followed by that many shorts.
            this.spawnIndices = new short[in.readShort()];
            for (int t = 0; t < this.spawnIndices.length; ++t) {
                this.spawnIndices[t] = in.readShort();
            }

            // Events
            GameEvent.loadEvents(this, eventCount, in);
            // GameEvent.loadEvents has read the eventCount event records from this same stream
            // before it is closed.
            in.close();
        } catch (Exception e) {}

        // Runs even after a failed read, because the catch above discards every exception;
        // musicTracks is indexed by mapId.
        Sound.play(musicTracks[mapId], false);
    }

    public final int getPixelWidth() {
        return this.pixelWidth;
    }

    public final int getPixelHeight() {
        return this.pixelHeight;
    }

    public final String[] getMessages() {
        return this.messages;
    }

    /** Returns the tile at the given tile coordinates, or -1 outside the map. */
    public final short getTile(int x, int y) {
        // Coordinates are tile columns and rows. A cell inside the map returns its stored value,
        // which is 0 for an empty tile, so -1 is the only out-of-map result.
        if (x < 0 || y < 0 || x >= this.mapCols || y >= this.mapRows) {
            return -1;
        }
        return this.tiles[x][y];
    }

    /** True if the sprite's left, right, centre and top points all lie on walkable tiles. */
    public final boolean canMoveTo(Sprite sprite, int x, int y) {
        // x is the sprite's horizontal centre and y its bottom edge, in pixels. The four guards
        // keep every index below in range. Example: width 10 and height 20 at x 30, y 50 checks
        // columns 35/22, 25/22 and 30/22, all 1, on row 50/22 = 2, then the top point at column 1,
        // row 30/22 = 1.
        if ((x + (sprite.getWidth() >> 1)) / 22 >= 
                this.mapCols) {
            return false;
        } else if (x < sprite.getWidth() >> 1) {
            return false;
        } else if (y / 22 >= this.mapRows) {
            return false;
        } else if (y < sprite.getHeight()) {
            return false;
        } else if (!this.walkable[(x + (sprite.getWidth() >> 1)) / 22][y / 22]) {
            return false;
        } else if (!this.walkable[(x - (sprite.getWidth() >> 1)) / 22][y / 22]) {
            return false;
        } else if (!this.walkable[x / 22][y / 22]) {
            return false;
        } else if (!this.walkable[x / 22][(y - sprite.getHeight()) / 22]) {
            return false;
        }
        return true;
    }

    /**
     * Indexes blockingTable directly, so a map id outside 0 to 26 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static boolean isBlocking(int mapId) {
        if (blockingTable[mapId] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Same lookup against hazardTable, with the same 0 to 26 range.
     */
    public static boolean isHazard(int mapId) {
        if (hazardTable[mapId] == 1) {
            return true;
        }
        return false;
    }
}
