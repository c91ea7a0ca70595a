/*
 * Runs the game on its own thread: each tick updates the current screen under the canvas lock,
 * then repaints and waits for that paint, sleeping out the rest of the 66 ms tick. Painting draws
 * the screen into an off-screen image through the Renderer, then copies that image to the display.
 * Key and show/hide callbacks hold the same lock, so none overlaps an update or paint. screens
 * must be filled before start, since every callback indexes it by screenId.
 */
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that runs the game loop: each tick updates the current screen and repaints it through
 * an off-screen Renderer, and it hands the keys and show/hide notices to that screen.
 */
public abstract class GameCanvas extends Canvas implements Runnable {

    /** Milliseconds per tick. */
    private static final int tickTime = 66;
    private static final Random random = new Random();
    /**
     * Static, so every canvas shares one key state.
     */
    static final Input input = new Input();

    protected Screen[] screens;
    protected byte screenId;

    private MIDlet midlet;
    private Image buffer;
    private Renderer renderer;
    /**
     * Volatile so that quit, called from another thread, ends the loop at its next check.
     */
    private volatile boolean running;

    public GameCanvas(MIDlet midlet, short width, short height) {
        this.midlet = midlet;
        setFullScreenMode(true);
        this.buffer = Image.createImage(width, height);
        this.renderer = new Renderer(this.buffer.getGraphics());
        Sound.display = Display.getDisplay(midlet);
    }

    public abstract void setScreen(byte screenId);

    /** Returns a number in 0..n-1. */
    public static int random(int n) {
        // n must be positive, or nextInt throws.
        return random.nextInt(n);
    }

    public final byte getScreenId() {
        return this.screenId;
    }

    public final Input getInput() {
        return input;
    }

    public final Renderer getGraphics() {
        return this.renderer;
    }

    public final void start() {
        this.running = true;
        new Thread(this).start();
    }

    public final void quit() {
        this.running = false;
        Sound.stop();
        this.midlet.notifyDestroyed();
    }

    public final void run() {
        while (this.running) {
            // The deadline is taken before the update so the work counts toward the tick: if
            // update and paint take 20 ms, the loop sleeps 46.
            long next = System.currentTimeMillis() + tickTime;
            synchronized (this) {
                this.screens[this.screenId].update();
            }
            repaint();
            // Blocks until paint has run, so each update is drawn before the next begins.
            serviceRepaints();
            long wait = next - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    // An interrupt ends the game loop.
                    return;
                }
            }
        }
    }

    protected final synchronized void paint(Graphics g) {
        this.screens[this.screenId].paint(this.renderer);
        g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected final synchronized void keyPressed(int key) {
        input.keyPressed(key);
        this.screens[this.screenId].onKeyPressed(key);
    }

    protected final synchronized void keyReleased(int key) {
        input.keyReleased(key);
        this.screens[this.screenId].onKeyReleased(key);
    }

    protected final synchronized void hideNotify() {
        this.screens[this.screenId].stopMusic();
    }

    protected final synchronized void showNotify() {
        this.screens[this.screenId].startStateMusic();
    }
}
