/*
 * Starts a MIDlet of its own and drives it through MIDletAccess as the phone would: pause, resume,
 * then destroy. A pause must leave two screens a second apart equal, while a resume must change
 * the screen again. Destroying must leave no thread running EmulatorThread.run.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static unnamed.Phone.*;

import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The phone pauses, resumes and destroys the MIDlet; the emulator follows. */
public class LifecycleTest {

    @Test
    public void pauseResumeAndDestroy() throws Exception {
        MIDlet midlet = start();
        MIDletAccess phone = MIDletBridge.getMIDletAccess(midlet);
        phone.pauseApp();
        // Lets a frame already under way finish before the reference screen is taken.
        sleep(300);
        int[] paused = screen(midlet);
        sleep(1000);
        assertArrayEquals("no frame drawn while paused", paused, screen(midlet));
        phone.startApp();
        waitFor("the timer count to move on", () -> !Arrays.equals(paused, screen(midlet)));
        phone.destroyApp(true);
        waitFor("the emulator thread to end", () -> emulatorThreads().isEmpty());
    }
}
