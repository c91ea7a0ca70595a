import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Music (/snd/n.mid, one track at a time), the short item sound and vibration, each with its
 * on/off setting.
 */
public final class Sound {

    static Display display;
    static Player player;
    static int track = -1;
    private static boolean on;
    private static boolean vibration = true;

    /** Plays music track n, over and over when loop is set. Nothing plays with sound off. */
    public static synchronized void play(int n, boolean loop) {
        stop();
        if (!on) {
            return;
        }
        try {
            player = Manager.createPlayer(Sound.class.getResourceAsStream("/snd/" + n + ".mid"), "audio/midi");
            player.setLoopCount(loop ? -1 : 1);
            player.start();
            track = n;
        } catch (IOException e) {
            player = null;
        } catch (MediaException e) {
            player = null;
        }
    }

    public static synchronized void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
        track = -1;
    }

    /** The short sound of an item given or taken. */
    public static void playSound() {
        if (on) {
            try {
                Manager.playTone(84, 120, 80);
            } catch (MediaException e) {
            }
        }
    }

    public static void set(boolean enabled) {
        on = enabled;
        if (!on) {
            stop();
        }
    }

    public static boolean isOn() {
        return on;
    }

    public static void setVibration(boolean enabled) {
        vibration = enabled;
    }

    public static boolean isVibration() {
        return vibration;
    }

    public static void vibrate() {
        if (vibration && display != null) {
            display.vibrate(300);
        }
    }
}
