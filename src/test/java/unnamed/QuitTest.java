package unnamed;

import static unnamed.Phone.*;

import org.junit.Test;

/** Yes in the quit dialog ends the MIDlet and its emulator thread. */
public class QuitTest {

    @Test
    public void yesEndsTheMIDlet() throws Exception {
        javax.microedition.midlet.MIDlet midlet = start();
        // -7 opens the quit dialog, -3 moves left to Yes, -5 selects it.
        press(midlet, -7, -3, -5);
        waitForEnd();
        waitFor("the emulator thread to end", () -> emulatorThreads().isEmpty());
    }
}
