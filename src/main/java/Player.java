/**
 * A walking character: twelve frames, three for each direction (1 up, 2 down, 3 left, 4 right).
 * The player walks while a direction key is held, and searches ahead with fire or 5.
 */
public final class Player extends Sprite {

    private static final int speed = 3;

    /** Which character it is; events of another group leave it alone. */
    public int group;

    private byte direction = 2;
    private int step = 1;
    private int walkKey;
    private int stepTicks;
    private boolean searching;

    private Player() {
        super((byte) 12);
    }

    /** Character `group`, drawn from images 109 + 12 * group onward. */
    public static Player create(short group) {
        Player player = new Player();
        player.group = group;
        for (int i = 0; i < 12; ++i) {
            player.addFrame(i, (short) (109 + 12 * group + i), (short) 14, (short) 20);
        }
        player.setAnimation((byte) 1);
        return player;
    }

    public final void onKeyPressed(int key) {
        byte dir = directionOf(key);
        if (dir != 0) {
            this.walkKey = key;
            this.setDirection(dir);
        } else if (key == -5 || key == '5') {
            this.searching = true;
        }
    }

    public final void onKeyReleased(int key) {
        if (key == this.walkKey) {
            this.walkKey = 0;
            this.setAnimation((byte) 1);
        }
    }

    private static byte directionOf(int key) {
        switch (key) {
            case -1:
            case '2':
                return 1;
            case -2:
            case '8':
                return 2;
            case -3:
            case '4':
                return 3;
            case -4:
            case '6':
                return 4;
        }
        return 0;
    }

    public final byte getDirection() {
        return this.direction;
    }

    public final void setDirection(byte direction) {
        this.direction = direction;
        this.frame = (direction - 1) * 3 + this.step;
    }

    /** Shows frame `step` of the facing direction: 1 standing, 0 and 2 the steps. */
    public final void setAnimation(byte step) {
        this.step = step;
        this.stepTicks = 0;
        this.frame = (this.direction - 1) * 3 + step;
    }

    /** Searches ahead, or walks one step where the map and the solid sprites allow it. */
    public final void update(GameMap map, Player player, Sprite[] sprites, MapScreen screen) {
        if (this.searching) {
            this.searching = false;
            screen.checkAutoEvents();
        } else if (this.walkKey != 0) {
            int x = this.pixelX + (this.direction == 3 ? -speed : this.direction == 4 ? speed : 0);
            int y = this.pixelY + (this.direction == 1 ? -speed : this.direction == 2 ? speed : 0);
            this.moveTo(map, sprites, x, y);
            if (++this.stepTicks == 3) {
                this.setAnimation((byte) ((this.step + 1) % 3));
            }
            if (this.pixelX == x && this.pixelY == y) {
                screen.activateTouchedEvent();
            }
        }
    }
}
