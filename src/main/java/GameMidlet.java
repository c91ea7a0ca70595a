import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows the game canvas on the first screen and starts its loop.
 */
public final class GameMidlet extends MIDlet {

    private MainCanvas canvas;

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new MainCanvas(this, (byte) 0, (short) 176, (short) 208);
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Sound.stop();
    }
}
