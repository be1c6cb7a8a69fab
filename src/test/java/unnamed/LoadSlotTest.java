package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Loading a slot in a fresh start goes on from the slot's registers, not from an empty buffer. */
public class LoadSlotTest {

    @Test
    public void loadGoesOnFromTheSavedRegisters() throws Exception {
        MIDlet midlet = start();
        // A saved game of the test's own: at 0xC000, ld a,$42; ld ($C100),a; jr -2; pc on it.
        byte[] memory = new byte[32768];
        byte[] program = {0x3E, 0x42, (byte) 0xEA, 0x00, (byte) 0xC1, 0x18, (byte) 0xFE};
        // The memory record starts at $8000, so index $4000 is $C000.
        System.arraycopy(program, 0, memory, 0x4000, program.length);
        byte[] state = new byte[32];
        // pc $C000 is little-endian in bytes 8-9, sp $FFFE in bytes 10-11.
        state[9] = (byte) 0xC0;
        state[10] = (byte) 0xFE;
        state[11] = (byte) 0xFF;
        state[13] = 1;
        state[20] = 21;
        call(midlet, "writeRecord", "DEMO0", 1, new byte[] {5, 0, 0}, 0, 3);
        call(midlet, "writeRecord", "DEMO0", 2, memory, 0, 32768);
        call(midlet, "writeRecord", "DEMO0", 3, state, 0, 32);

        // Menu, right, select, select loads slot 1; the pause lets the loop run.
        press(midlet, -6, -4, -5, -5);
        sleep(500);
        // Saves into slot 2, the store DEMO1.
        press(midlet, -6, -5, -2, -5);
        byte[] saved = saved("DEMO1", 3);
        // jr -2 jumps onto itself at $C005, so pc stays there.
        assertEquals("pc on the loop", 0xC005, (saved[8] & 0xFF) + (saved[9] & 0xFF) * 256);
        assertEquals("the loop ran", 0x42, saved("DEMO1", 2)[0x4100]);
    }
}
