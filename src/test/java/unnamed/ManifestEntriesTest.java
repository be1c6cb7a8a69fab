package unnamed;

import static unnamed.Phone.*;

import org.junit.Test;

/** The manifest check refuses a second MIDlet entry. */
public class ManifestEntriesTest {

    @Test
    public void secondMIDletEntryEndsTheMIDlet() throws Exception {
        // Inserting the entry before MIDlet-Name keeps the CRLF line ends. With no pieces given,
        // the jar keeps the shipped game.
        assertEnds(jar(manifest().replace("MIDlet-Name", "MIDlet-2: Again,," + MIDLET + "\r\nMIDlet-Name"), new byte[0][]));
    }
}
