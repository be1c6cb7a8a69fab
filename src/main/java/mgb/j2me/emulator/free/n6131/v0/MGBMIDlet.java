/*
 * Starts the application: the constructor checks the packaged manifest, reads a three-character
 * tag from a bundled resource, and puts up a full-screen splash canvas, which later calls
 * startGame when its animation ends. startGame creates the EmulatorThread and runs it on its own
 * thread, at most once. Key events from the canvas and the MIDlet lifecycle callbacks are passed
 * on to that thread, and the lifecycle callbacks skip it while it is still null. The other methods
 * are helpers: reading and writing records by id, reading a little-endian int, and the manifest
 * checks.
 */
package mgb.j2me.emulator.free.n6131.v0;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import unnamed.EmulatorThread;
import unnamed.SplashCanvas;

public class MGBMIDlet extends MIDlet {

    public EmulatorThread gameThread;
    public SplashCanvas canvas;
    /**
     * Keeps startGame from starting a second emulator thread, since both splash timer paths can
     * call it.
     */
    private boolean started = false;
    private String resourceTag;

    public MGBMIDlet() {
        // The manifest is checked first, before any canvas or display work is done.
        verifyManifest();

        loadResourceTag();

        canvas = new SplashCanvas(this);

        canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    private void loadResourceTag() {
        this.resourceTag = "";
        // Each of the three bytes becomes one char. If the stream ends early, the IOException is
        // swallowed and the tag keeps the characters read so far.
        final DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/f"));//NOI18N

        try {
            for (int i = 0; i < 3; ++i) {
                this.resourceTag = this.resourceTag + ((char) dis.readByte());
            }
            dis.close();
        } catch (final IOException e) {
        }
    }

    public void startGame() {
        if (!started) {
            gameThread = new EmulatorThread(this, canvas);
            Thread t = new Thread(gameThread);
            // Runs the emulator one step above normal priority, so it is favoured over threads
            // left at the default.
            t.setPriority(Thread.NORM_PRIORITY + 1);
            t.start();
            // Set only after start, but every caller runs on a splash timer thread.
            started = true;
        }
    }

    public void handleKeyPress(int keyCode) {
        this.gameThread.handleKey(keyCode);
    }

    public void handleKeyRelease(int keyCode) {
        this.gameThread.releaseKey(keyCode);
    }

    public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        // The thread is halted before it is reset. Clearing the reference turns later startApp and
        // pauseApp calls into no-ops.
        if (this.gameThread != null) {
            this.gameThread.halt();
            this.gameThread.reset();
            this.gameThread = null;
        }
    }

    public void startApp() throws MIDletStateChangeException {
        if (this.gameThread != null) {
            gameThread.resume();
        }
    }

    public void pauseApp() {
        if (this.gameThread != null) {
            gameThread.pause();
        }
    }

    // Global Functions
    public boolean readRecord(String recname, int recordId, byte[] buffer, int offset) {
        try {
            RecordStore rs = RecordStore.openRecordStore(recname, true);

            // RMS ids start at 1, so ids up to the record count are read. offset is where the
            // record lands in buffer; any failure returns false.
            if (recordId <= rs.getNumRecords()) {
                rs.getRecord(recordId, buffer, offset);
                rs.closeRecordStore();
                return true;
            } else {
                rs.closeRecordStore();
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Appending lets the store choose the new id.
     */
    public void writeRecord(String recname, int recordId, byte[] buffer, int offset, int length) {
        try {
            RecordStore rs = RecordStore.openRecordStore(recname, true);

            // Any id past the current count appends, and the store picks the id. With 2 records,
            // writing id 5 adds a new record rather than record 5. Ids from 1 to the count are
            // overwritten in place.
            if (rs.getNumRecords() < recordId) {
                rs.addRecord(buffer, offset, length);
            } else {
                rs.setRecord(recordId, buffer, offset, length);
            }

            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public int readLittleEndianInt(DataInputStream dis) {
        try {
            // Bytes 0x01, 0x02, 0x00, 0x00 give 1 + 2*256 = 513. A top byte of 0x80 or more wraps
            // to a negative int, and a read failure gives 0.
            return dis.readUnsignedByte()
                    + (dis.readUnsignedByte() * 256)
                    + (dis.readUnsignedByte() * 256 * 256)
                    + (dis.readUnsignedByte() * 256 * 256 * 256);
        } catch (IOException ex) {
            return 0;
        }
    }

    // Closes the MIDlet if the manifest has been tampered with
    public void verifyManifest() {
        final String[] manifestValues = new String[10];
        final DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/META-INF/MANIFEST.MF"));//NOI18N
        try {
            // available() is taken as the whole manifest length, and the loop reads exactly that
            // many bytes.
            final int availableData = dis.available();
            int block = 0;
            manifestValues[block] = "";

            char currentChar;
            for (int x = 0; x < availableData; ++x) {
                currentChar = (char) dis.readByte();
                // Lines are split at CR. The byte after it is skipped as the LF and also counted
                // in x, so stored lines hold no line-break characters.
                if (currentChar == 13) {
                    ++block;
                    if (block < 10) {
                        manifestValues[block] = "";
                    } else {
                        this.notifyDestroyed();
                    }

                    dis.readByte();
                    ++x;
                } else {
                    manifestValues[block] = manifestValues[block] + currentChar;
                }
            }

            // Fills unused slots so the lookups below never call indexOf on null. This also blanks
            // a last line that did not end in CR.
            for (int x = block; x < 10; ++x) {
                manifestValues[x] = "";
            }

            if (!this.findManifestValue("MIDlet-Vendor", manifestValues).equals("ACMEWARE")) {//NOI18N
                this.notifyDestroyed();
            }

            // The class named in the first MIDlet entry must be this class.
            if (!this.findManifestValue("MIDlet-1", manifestValues).endsWith(",mgb.j2me.emulator.free.n6131.v0.MGBMIDlet")) {//NOI18N
                this.notifyDestroyed();
            }

            // Only one numbered MIDlet entry is allowed in the suite.
            if (this.countMIDletEntries(manifestValues) > 1) {
                this.notifyDestroyed();
            }

            // Drops the line strings before the collection request below.
            for (int x = 0; x < 10; ++x) {
                manifestValues[x] = null;
            }
        } catch (final IOException e) {
            this.notifyDestroyed();
        }
        System.gc();
    }

    /**
     * Counts lines whose first "MIDlet-" is directly followed by a digit. "MIDlet-1: ..." counts,
     * but "MIDlet-Vendor: ..." does not.
     */
    private int countMIDletEntries(final String[] mf) {

        int count = 0;

        for (int x = 0; x < mf.length; ++x) {
            final int index = mf[x].indexOf("MIDlet-");//NOI18N
            if (index >= 0) {
                final char next = mf[x].charAt(index + 7);
                if ((next >= '0') && (next <= '9')) {
                    count++;
                }
            }
        }
        return count;
    }

    private String findManifestValue(final String name, final String[] manifestValues) {
        String value = "";//NOI18N
        // The first line containing "name:" wins, and the value is everything after the colon,
        // trimmed. "MIDlet-Vendor: X " gives "X"; no match gives "".
        final String namePattern = name + ":";//NOI18N

        for (int c = 0; c < manifestValues.length; ++c) {
            final int index = manifestValues[c].indexOf(namePattern);
            if (index >= 0) {
                value = manifestValues[c].substring(index + namePattern.length()).trim();
                break;
            }
        }
        return value;
    }
}
