import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator (headless, records in memory), once for each test
 * class, and drives it: by key codes as the phone sends them, or through a canvas of the running
 * MIDlet that has no loop of its own and is ticked by the test.
 */
final class Emulator {

    private static MIDlet midlet;

    static MIDlet midlet() {
        if (midlet == null) {
            Headless.main(new String[]{"--appclassloader", "system", "GameMidlet"});
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** The canvas that the MIDlet shows. */
    static MainCanvas shown() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet()).callSerially(done::countDown);
        done.await(5, TimeUnit.SECONDS);
        return (MainCanvas) Display.getDisplay(midlet()).getCurrent();
    }

    /** Presses and releases a key on the phone, and waits until the canvas has taken both. */
    static void key(int code) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        shown();
    }

    /** A new canvas of the running MIDlet on the given screen (14 starts a new game). */
    static MainCanvas canvas(int screen) {
        return new MainCanvas(midlet(), (byte) screen, (short) 176, (short) 208);
    }

    static void press(MainCanvas canvas, int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    /** Runs n ticks of the current screen, each with its paint. */
    static void tick(MainCanvas canvas, int n) {
        for (int i = 0; i < n; ++i) {
            canvas.screens[canvas.getScreenId()].update();
            canvas.screens[canvas.getScreenId()].paint(canvas.getGraphics());
        }
    }

    static Screen screen(MainCanvas canvas) {
        return canvas.screens[canvas.getScreenId()];
    }

    /** Reads a field that the class keeps to itself. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
