/**
 * A thing on the map, drawn from one or more frames. Its place is the centre of its bottom edge,
 * and it is shown while its state is not 0. Types (GameData.spriteTypes): 0 passable, 1 solid,
 * 2 solid and walking about; a walker that bumps into the player starts the events tagged with
 * its id.
 */
public class Sprite {

    public int pixelX;
    public int pixelY;
    public int width;
    public int height;
    public int animSpeed = 1;
    public int state = 1;

    protected int frame;
    protected byte type;
    private short[] images;
    private short id;
    private int animTick;
    private int walkDir;
    private int walkTicks;

    public Sprite(byte frames) {
        this.images = new short[frames];
    }

    public final void addFrame(int frame, short image, short frameWidth, short frameHeight) {
        this.images[frame] = image;
        this.width = frameWidth;
        this.height = frameHeight;
    }

    public final void setType(byte type) {
        this.type = type;
    }

    public final void setPosition(int x, int y) {
        this.pixelX = x;
        this.pixelY = y;
    }

    public final void setId(short id) {
        this.id = id;
    }

    public final short getId() {
        return this.id;
    }

    public final void setActive(boolean visible) {
        this.state = visible ? 1 : 0;
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final int getX() {
        return this.pixelX;
    }

    public final int getY() {
        return this.pixelY;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    /** Animates the frames and moves a walker one pixel at a time in a random direction. */
    public void update(GameMap map, Player player, Sprite[] sprites, MapScreen screen) {
        if (this.images.length > 1 && ++this.animTick >= this.animSpeed) {
            this.animTick = 0;
            this.frame = (this.frame + 1) % this.images.length;
        }
        if (this.type != 2 || this.state == 0) {
            return;
        }
        if (--this.walkTicks <= 0) {
            // 0 stands still, 1..4 walk up, down, left or right.
            this.walkDir = MainCanvas.random(5);
            this.walkTicks = 10 + MainCanvas.random(20);
        }
        int x = this.pixelX + (this.walkDir == 3 ? -1 : this.walkDir == 4 ? 1 : 0);
        int y = this.pixelY + (this.walkDir == 1 ? -1 : this.walkDir == 2 ? 1 : 0);
        if (this.walkDir != 0 && this.moveTo(map, sprites, x, y) == player) {
            this.walkTicks = 0;
            screen.activateEventByTag(this.id);
        }
    }

    /**
     * Moves to (x, y) if the map allows it and no solid sprite is in the way. Returns the sprite
     * in the way, or null.
     */
    protected final Sprite moveTo(GameMap map, Sprite[] sprites, int x, int y) {
        Sprite hit = this.spriteAt(sprites, x - this.width / 2, y - this.height, this.width, this.height);
        if (hit != null && hit.type == 0 && !(hit instanceof Player)) {
            hit = null;
        }
        if (hit == null && map.canMoveTo(this, x, y)) {
            this.setPosition(x, y);
        }
        return hit;
    }

    /** The first shown sprite other than this one whose box meets the box (x, y, w, h). */
    public final Sprite spriteAt(Sprite[] sprites, int x, int y, int w, int h) {
        for (int i = 0; i < sprites.length; ++i) {
            Sprite s = sprites[i];
            if (s != null && s != this && s.state != 0
                    && s.pixelX - s.width / 2 < x + w && x < s.pixelX + s.width - s.width / 2
                    && s.pixelY - s.height < y + h && y < s.pixelY) {
                return s;
            }
        }
        return null;
    }

    public final void draw(Renderer g, int baseX, int baseY) {
        if (this.state != 0) {
            g.drawImage(this.images[this.frame], this.pixelX - this.width / 2 - baseX, this.pixelY - this.height - baseY);
        }
    }

    /** True if the point (px, py) lies in the box (x, y, w, h). */
    public static boolean overlaps(int px, int py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }
}
