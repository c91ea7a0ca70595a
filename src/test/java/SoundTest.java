import static org.junit.Assert.*;

import javax.microedition.media.Player;
import org.junit.Test;

public class SoundTest {

    private static void assertSilent() {
        assertNull(Sound.player);
        assertEquals(-1, Sound.track);
    }

    /** The prompt's yes turns sound on and an ending plays its track; no stops it, and then nothing plays. */
    @Test
    public void soundPromptSwitchesTheMusicOnAndOff() {
        Emulator.press(Emulator.canvas(0), -6);
        Emulator.canvas(12);
        assertEquals(2, Sound.track);
        assertEquals(Player.STARTED, Sound.player.getState());
        Emulator.press(Emulator.canvas(0), -7);
        assertFalse(Sound.isOn());
        assertSilent();
        Emulator.canvas(9);
        Sound.play(5, false);
        assertSilent();
    }

    /** One track at a time: a new one closes the old one, and stop clears it. */
    @Test
    public void theTrackAskedForIsTheOneThatStarts() {
        Emulator.midlet();
        Sound.set(true);
        Sound.play(5, false);
        Player first = Sound.player;
        assertEquals(5, Sound.track);
        assertEquals(Player.STARTED, first.getState());
        Sound.play(3, false);
        assertEquals(3, Sound.track);
        assertEquals(Player.CLOSED, first.getState());
        Sound.stop();
        assertSilent();
    }
}
