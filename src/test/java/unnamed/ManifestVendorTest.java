package unnamed;

import static unnamed.Phone.*;

import org.junit.Test;

/** The manifest check refuses another vendor. */
public class ManifestVendorTest {

    @Test
    public void anotherVendorEndsTheMIDlet() throws Exception {
        // Only the vendor differs; the jar keeps the shipped game.
        assertEnds(jar(manifest().replace("ACMEWARE", "OTHERWARE"), new byte[0][]));
    }
}
