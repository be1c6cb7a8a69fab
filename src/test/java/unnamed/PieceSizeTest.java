package unnamed;

import static unnamed.Phone.*;

import org.junit.Test;

/** A game piece longer than the loader takes ends the MIDlet. */
public class PieceSizeTest {

    @Test
    public void longPieceEndsTheMIDlet() throws Exception {
        // Well packed, but the last piece is 11978 bytes long.
        byte[][] pieces = pieces(new byte[119643]);
        // 38 + 119643 = 119681. Nine pieces of 11967 leave 11978, one more than the 11977 the
        // loader takes.
        assertEnds(jar(manifest(), pieces));
    }
}
