package unnamed;

import static unnamed.Phone.*;

import org.junit.Test;

/** A game piece shorter than the loader takes ends the MIDlet. */
public class PieceSizeTest {

    @Test
    public void shortPieceEndsTheMIDlet() throws Exception {
        byte[][] pieces = new byte[10][];
        for (int n = 0; n < 10; n++) {
            pieces[n] = java.nio.file.Files.readAllBytes(CLASSES.resolve(String.valueOf(n)));
        }
        pieces[4] = java.util.Arrays.copyOf(pieces[4], 11956);
        assertEnds(jar(manifest(), pieces));
    }
}
