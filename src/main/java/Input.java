/**
 * Keys held down on the canvas. Only the fire key (fire or 5) is asked for.
 */
public final class Input {

    private boolean action;

    public final void keyPressed(int key) {
        if (key == -5 || key == '5') {
            this.action = true;
        }
    }

    public final void keyReleased(int key) {
        if (key == -5 || key == '5') {
            this.action = false;
        }
    }

    public final void clear() {
        this.action = false;
    }

    public final boolean isActionDown() {
        return this.action;
    }
}
