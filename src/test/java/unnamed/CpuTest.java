package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The CPU on a cartridge of the test's own, saved through the menu and read back from the slot. */
public class CpuTest {

    /**
     * 38 header bytes plus 119632 make 119670, exactly ten pieces of 11967, so pieces() can pack
     * the image with no runs.
     */
    static byte[] rom = new byte[119632];

    static void put(int address, int... bytes) {
        for (int b : bytes) {
            rom[address++] = (byte) b;
        }
    }

    @Test
    public void instructionsInterruptsBanksAndDma() throws Exception {
        // The VBlank vector at $40 jumps to the handler at $0220, which writes $C005 and copies
        // ($4000) to $C00A on every frame.
        put(0x40, 0xC3, 0x20, 0x02);                                 // VBlank: jp $0220
        put(0x220, 0xF5, 0x3E, 0x55, 0xEA, 0x05, 0xC0,               // ($C005) = $55
                0xFA, 0x00, 0x40, 0xEA, 0x0A, 0xC0, 0xF1, 0xD9);     // ($C00A) = ($4000)
        put(0x100, 0xC3, 0x50, 0x01);
        // The title names the record stores, read back below as CPU0 and CPU1.
        put(0x134, 'C', 'P', 'U');
        put(0x4000, 0xB1);                                           // bank 1
        // Bank 5 starts at 5 × $4000 = $14000, an offset that needs more than 16 bits.
        put(0x14000, 0xB5);                                          // bank 5: an offset past 16 bits
        put(0x150,
                0x31, 0xFE, 0xFF, 0xE8, 0x02,                    // ld sp,$FFFE; add sp,2
                0x30, 0x05, 0x3E, 0x99, 0xEA, 0x08, 0xC0,        // jr nc,+5; ($C008) = $99
                0x31, 0xFE, 0xFF, 0xF8, 0x02,                    // ld sp,$FFFE; ld hl,sp+2
                0x30, 0x05, 0x3E, 0x98, 0xEA, 0x09, 0xC0,        // jr nc,+5; ($C009) = $98
                0x31, 0xF0, 0xDF,                                // ld sp,$DFF0
                0x3E, 0xF0, 0xC6, 0x20, 0xF5,                    // $F0 + $20; push af
                0x3E, 0x10, 0xD6, 0x10, 0xF5,                    // $10 - $10; push af
                0x3E, 0x15, 0xFE, 0x20, 0xF5,                    // cp $20 with $15; push af
                0x28, 0x05, 0x3E, 0x11, 0xEA, 0x00, 0xC0,        // jr z,+5 (not taken); ($C000) = $11
                0x38, 0x05, 0x3E, 0xEE, 0xEA, 0x01, 0xC0,        // jr c,+5 (taken) over ($C001) = $EE
                0xCD, 0x00, 0x02,                                // call $0200
                0x3E, 0x33, 0xEA, 0x03, 0xC0,                    // ($C003) = $33
                0x01, 0x34, 0x12, 0xC5, 0xD1,                    // ld bc,$1234; push bc; pop de
                0x3E, 0x01, 0xE0, 0xFF, 0xFB, 0x76,              // IE = VBlank; ei; halt
                0x3E, 0x44, 0xEA, 0x04, 0xC0,                    // ($C004) = $44
                0xFA, 0x00, 0x40, 0xEA, 0x06, 0xC0,              // ($C006) = ($4000)
                0x3E, 0x05, 0xEA, 0x00, 0x20,                    // bank 5
                0xFA, 0x00, 0x40, 0xEA, 0x07, 0xC0,              // ($C007) = ($4000)
                0x3E, 0x77, 0xEA, 0x00, 0xC1, 0x3E, 0x88, 0xEA, 0x9F, 0xC1,
                0x3E, 0xC1, 0xE0, 0x46,                          // DMA from $C100
                0x06, 0x1E, 0x76, 0x05, 0x20, 0xFC,              // 30 frames: ld b,30; halt; dec b; jr nz
                0x21, 0x00, 0x80, 0xCB, 0xFE,                    // set 7,($8000): tile 0's first pixel
                0x18, 0xFE);                                     // jr -2
        put(0x200, 0x3E, 0x22, 0xEA, 0x02, 0xC0, 0xC9);          // ($C002) = $22; ret
        start(jar(manifest(), pieces(rom)));
        waitFor("the program to run", () -> gameRunning(MIDletBridge.getCurrentMIDlet()));
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Waits until the last step, a write to tile data, shows on screen, so every step above
        // has run.
        waitFor("the tile drawn anew after SET", () -> pixel(screen(midlet), 0, 30) == 0);
        // Menu, list, then select saves slot 1.
        press(midlet, -6, -5, -5);

        byte[] memory = saved("CPU0", 2);
        byte[] state = saved("CPU0", 3);
        // Record 2 covers $8000-$FFFF, so index $5FEA is $DFEA. Each push puts F below A: CP
        // $15-$20 gives $50 (N, C), SUB gives $C0 (Z, N), ADD $F0+$20 gives $10 (C).
        assertArrayEquals("flags pushed: CP, SUB, ADD", new byte[] {0x50, 0x15, (byte) 0xC0, 0x00, 0x10, 0x10}, Arrays.copyOfRange(memory, 0x5FEA, 0x5FF0));
        // $C001 stays 0 because the taken jr c skips its store. $C008 and $C009 are written
        // because $FE + 2 carries out of the low byte, so neither jr nc is taken.
        assertArrayEquals("jumps, call, interrupt, banks", new byte[] {0x11, 0, 0x22, 0x33, 0x44, 0x55, (byte) 0xB1, (byte) 0xB5, (byte) 0x99, (byte) 0x98, (byte) 0xB5},
                Arrays.copyOfRange(memory, 0x4000, 0x400B));
        // Index $7E00 is $FE00, the start of OAM.
        assertEquals("DMA first byte", 0x77, memory[0x7E00]);
        assertEquals("DMA last byte", (byte) 0x88, memory[0x7E9F]);
        // State bytes 4 and 5 hold d, then e.
        assertEquals("pop de", 0x1234, (state[4] & 0xFF) * 256 + (state[5] & 0xFF));
        // The call, the push and pop of bc, and the interrupt all balance, so sp stays where the
        // three pushes from $DFF0 left it.
        assertEquals("sp after three pushes", 0xDFEA, (state[10] & 0xFF) + (state[11] & 0xFF) * 256);

        // The first -6 leaves the menu; -6, -4, -5, -5 then loads slot 1.
        press(midlet, -6, -6, -4, -5, -5);
        sleep(500);
        // Menu, save, down to slot 2, select: slot 2 is the store CPU1.
        press(midlet, -6, -5, -2, -5);
        // The VBlank handler refreshes $C00A from $4000 on every frame, so $B5 here means the bank
        // came back with the slot.
        assertEquals("bank 5 still in the window after loading", (byte) 0xB5, saved("CPU1", 2)[0x400A]);
    }
}
