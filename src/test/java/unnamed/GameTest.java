/*
 * Drives the shipped MIDlet through Phone's helpers and checks what the painted screen and the
 * record stores show. One MIDlet, started in startPhone, is shared by every test, so the ball's
 * place, the scroll and the saved slots carry over from test to test. Screen checks scan the RGB
 * array from screen, 240 pixels a row, while keys go through press, hold and tapUntil. Effects
 * that need frames to appear are polled with waitFor, which fails after 30 seconds.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped MIDlet and demo cartridge, started once; each test leaves the game running. */
public class GameTest {

    static MIDlet midlet;

    @BeforeClass
    public static void startPhone() throws Exception {
        midlet = start();
    }

    /** The first black pixel of the ball's top row: the only black on lines 0-127 (y 30 to 221). */
    static int[] ball() {
        // One screen is taken, so the whole scan sees a single frame.
        int[] screen = screen(midlet);
        for (int y = 30; y < 222; y++) {
            for (int x = 0; x < 240; x++) {
                if (pixel(screen, x, y) == 0) {
                    return new int[] {x, y};
                }
            }
        }
        // Null when no black pixel shows, for example while a menu covers the game; callers use
        // this as the sign that the game is back.
        return null;
    }

    /** Taps a key until the game shows its effect: the emulator's speed differs from phone to phone. */
    static void tapUntil(int key, String what, BooleanSupplier shown) {
        waitFor(what, () -> {
            // Each poll taps again, so the key may be tapped several times before the effect
            // shows, and a move can be more than one step.
            hold(midlet, key, 10);
            sleep(150);
            return shown.getAsBoolean();
        });
    }

    static int[] tapUntilBallMoves(int key) {
        int[] before = ball();
        tapUntil(key, "the ball to move", () -> !Arrays.equals(ball(), before));
        // Lets a tap still being handled land before the final position is read.
        sleep(150);
        return ball();
    }

    /**
     * Bounds are half-open: x0 to x1 - 1 and y0 to y1 - 1. It returns on the first matching pixel.
     */
    static boolean textIn(int x0, int y0, int x1, int y1, int colour) {
        int[] screen = screen(midlet);
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                // A CJK font antialiases white text on black: any grey lighter than unselected 0x7F7F7F counts.
                if (pixel(screen, x, y) == colour || colour == 0xFFFFFF && (pixel(screen, x, y) & 0xFF) > 0x7F) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void startsOneEmulatorThreadAfterTheSplash() {
        // Gives any second emulator thread time to appear before the count.
        sleep(1000);
        assertTrue(isOurs(midlet));
        assertEquals(1, emulatorThreads().size());
    }

    @Test
    public void titleFrameShowsTheCartridgeTitle() {
        // White somewhere in x 10-59, y 2-27, and none in x 100-239.
        assertTrue("title text", textIn(10, 2, 60, 28, 0xFFFFFF));
        assertFalse("nothing past the title", textIn(100, 2, 240, 28, 0xFFFFFF));
    }

    @Test
    public void gameScreenShowsBackgroundAndSprite() {
        waitFor("the background's three shades and the ball", () -> {
            int[] screen = screen(midlet);
            java.util.Set<Integer> shades = new java.util.HashSet<>();
            // Rows 30-245 reach below the ball's scan, which stops at row 221.
            for (int y = 30; y < 246; y++) {
                for (int x = 0; x < 240; x++) {
                    shades.add(pixel(screen, x, y));
                }
            }
            return shades.contains(0xFFFFFF) && shades.contains(0xAAAAAA) && shades.contains(0x555555) && ball() != null;
        });
    }

    /** Where the pattern of row y moved to, in screen pixels (negative: to the left). */
    static int rowShift(int[] before, int[] after, int y) {
        int best = 0;
        int bestMatches = -1;
        // Tries each shift k from -30 to 30 and keeps the one under which the most pixels of the
        // row agree. Ties keep the smallest k, since only a strictly higher count replaces it.
        // Reading x - k stays within columns 10-229.
        for (int k = -30; k <= 30; k++) {
            int matches = 0;
            for (int x = 40; x < 200; x++) {
                matches += pixel(before, x - k, y) == pixel(after, x, y) ? 1 : 0;
            }
            if (matches > bestMatches) {
                bestMatches = matches;
                best = k;
            }
        }
        return best;
    }

    static int scrollBy(int key) {
        int[] before = screen(midlet);
        // The result is computed again on a fresh screen, so it may be larger than the shift that
        // ended the wait.
        tapUntil(key, "the background to scroll", () -> rowShift(before, screen(midlet), 35) != 0);
        return rowShift(before, screen(midlet), 35);
    }

    @Test
    public void padKeysReachTheGame() {
        int[] start = ball();
        int[] right = tapUntilBallMoves(-4);
        assertTrue("right moves right", right[0] > start[0] && right[1] == start[1]);
        int[] up = tapUntilBallMoves(Canvas.KEY_NUM2);
        assertTrue("2 moves up", up[1] < right[1] && up[0] == right[0]);

        // A and B must move the background in opposite directions.
        assertTrue("9 is A, which scrolls the background left", scrollBy(Canvas.KEY_NUM9) < 0);
        assertTrue("# is B, which scrolls it right", scrollBy(Canvas.KEY_POUND) > 0);
        assertArrayEquals("A leaves the ball", up, ball());
    }

    @Test
    public void pauseMenuSavesAndLoadsTheGame() throws Exception {
        int[] saved = ball();
        press(midlet, -6);
        assertTrue("menu bar", textIn(5, 218, 30, 232, 0xFFFFFF));
        press(midlet, -5);
        assertEquals("list under the title bar", 0x323232, pixel(screen(midlet), 200, 27));
        press(midlet, -5);
        waitFor("slot 1 to show its play time", () -> textIn(10, 36, 120, 52, 0xFFFFFF));
        byte[] state = record("DEMO0", 3);
        // pc and sp are read little-endian from state bytes 8-9 and 10-11.
        int pc = (state[8] & 0xFF) + (state[9] & 0xFF) * 256;
        int sp = (state[10] & 0xFF) + (state[11] & 0xFF) * 256;
        assertTrue("pc in the demo's code", pc >= 0x150 && pc < 0x300);
        assertTrue("sp in the demo's stack", sp > 0xFFF0 && sp <= 0xFFFE);
        assertEquals("play time", 3, record("DEMO0", 1).length);
        // Offset 0x4001 of the memory record is the ball's X in the sprite table. Screen x is
        // column * 1.5 rounded down. For example, X = 84 gives column 78 and 78 + 39 = 117.
        int column = (record("DEMO0", 2)[0x4001] & 0xFF) - 6;
        assertEquals("the ball's X in the saved memory", saved[0], column + (column + 1) / 2);

        press(midlet, -6);
        tapUntilBallMoves(-3);
        // Menu, next item, select, then select slot 1: this loads what was just saved.
        press(midlet, -6, -4, -5, -5);
        waitFor("the ball back where it was saved", () -> Arrays.equals(saved, ball()));

        press(midlet, -6, -4, -4, -5);
        assertEquals("keypad help grid", 0x7F7F7F, pixel(screen(midlet), 75, 85));
        press(midlet, -4, -5);
        // The about text is checked in black, not white.
        assertTrue("about text", textIn(5, 35, 100, 50, 0));
        press(midlet, -6);
        waitFor("the game again", () -> ball() != null);
    }

    @Test
    public void quitDialogKeepsNoOnRightAndResumes() {
        press(midlet, -7);
        // The right-hand choice is the one drawn white.
        assertTrue("否 selected", textIn(200, 218, 240, 240, 0xFFFFFF));
        press(midlet, -4);
        assertTrue("still the quit dialog", textIn(200, 218, 240, 240, 0xFFFFFF));
        press(midlet, -5);
        waitFor("the game again", () -> ball() != null);
        assertTrue(isOurs(midlet));
    }

    @Test
    public void recordHelpersAndLittleEndianReads() throws Exception {
        byte[] buffer = new byte[4];
        call(midlet, "writeRecord", "test", 1, new byte[] {1, 2, 3}, 0, 3);
        call(midlet, "writeRecord", "test", 5, new byte[] {4, 5}, 0, 2);
        // Rewrites id 1 with the bytes 7 and 8, taken from offset 1 of the source.
        call(midlet, "writeRecord", "test", 1, new byte[] {0, 7, 8}, 1, 2);
        // The record lands in the buffer from index 1, so index 0 keeps its zero.
        assertEquals(true, call(midlet, "readRecord", "test", 1, buffer, 1));
        assertArrayEquals("id 1 replaced, landing at offset 1", new byte[] {0, 7, 8, 0}, buffer);
        // Id 2 holds {4, 5}; buffer[1] becomes 5, but only byte 0 is checked.
        assertEquals(true, call(midlet, "readRecord", "test", 2, buffer, 0));
        assertEquals("a new id appends as id 2", 4, buffer[0]);
        assertEquals(false, call(midlet, "readRecord", "test", 3, buffer, 0));

        // The low byte comes first: 1 + 2 * 256 = 513. Two bytes alone are too short for an int
        // and give 0.
        assertEquals(513, call(midlet, "readLittleEndianInt", new DataInputStream(new ByteArrayInputStream(new byte[] {1, 2, 0, 0}))));
        assertEquals(0, call(midlet, "readLittleEndianInt", new DataInputStream(new ByteArrayInputStream(new byte[] {1, 2}))));
    }
}
