import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameMidletTest {

    /** The phone starts the MIDlet on the sound prompt; its keys lead to the title menu. */
    @Test
    public void keysLeadFromTheSoundPromptToTheTitleMenu() throws Exception {
        assertEquals(0, Emulator.shown().getScreenId());
        Emulator.key(-6);
        assertEquals(1, Emulator.shown().getScreenId());
        Emulator.key('1');
        assertEquals(2, Emulator.shown().getScreenId());
        Emulator.key(-5);
        assertEquals(3, Emulator.shown().getScreenId());
    }
}
