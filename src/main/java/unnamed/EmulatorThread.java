package unnamed;

import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import mgb.j2me.emulator.free.n6131.v0.MGBMIDlet;

public class EmulatorThread implements Runnable {

    private Image background;
    private Image bannerImage;
    private Image backBuffer;
    private int menuState;
    private String[] recordTexts;
    private static String recordPrefix;

    private static byte[] memory;
    private static byte[] dataBuffer;
    private static byte[] metaBuffer;
    private static boolean keyPressMode;
    private MGBMIDlet midlet;
    private static int dataSize;
    private long lastTickTime;
    private long elapsedMillis;
    private long savedSeconds;
    private static int[] pageOffsets;
    private static int[][] paletteTable;
    private static int[] colors;
    private static int[] palette;

    private static int[] colorTable;
    private static int[] alphaTable;
    private static int[] mapCells;
    private static int cachedPaletteA;
    private static int cachedPaletteB;
    private static int lastAttrib;
    private static boolean[] dirty;
    private static byte[] compressedData;
    private static boolean executing;
    private static boolean renderPending;
    private static boolean initialized;
    private static boolean stateSaved;
    private static boolean readDone;
    private static int directionKeys;
    private static int buttonKeys;
    private static SplashCanvas canvas;

    public EmulatorThread(MGBMIDlet midlet, SplashCanvas canvas) {
        this.canvas = canvas;
        this.midlet = midlet;
        readDone = true;
        stateSaved = true;
        initialized = false;
        metaBuffer = new byte[32];
    }

    public void reset() {
        memory = null;
        dataBuffer = null;
        metaBuffer = null;
        releaseBuffers();
    }

    public void resume() {
        keyPressMode = true;
    }

    public void pause() {
        keyPressMode = false;
        executing = false;
    }

    public void halt() {
        keyPressMode = false;
        renderPending = false;
        while (executing);
    }

    private void initScreenBuffer() {
        // initScreenBuffer needs memory, which is only allocated by loadResources.
        memory[65280] = 63;
        memory[65344] = -111;
        memory[65351] = -4;
        byte[] mem = memory;
        memory[65353] = (byte) -1;
        mem[65352] = (byte) -1;
    }

    // Reads a little-endian 32-bit value from the data buffer.
    private int readIntAt(int offset) {
        return (dataBuffer[offset] & 0xFF) + (dataBuffer[offset + 1] & 0xFF) * 256 + (dataBuffer[offset + 2] & 0xFF) * 65536 + (dataBuffer[offset + 3] & 0xFF) * 16777216;
    }

    // Quits when a resource chunk has an unexpected size.
    private void checkIntegrity(int code) {
        if (code < 11957 || code > 11977) {
            ((MIDlet) midlet).notifyDestroyed();
        }
    }

    private void loadResources() {

        byte[] bs = new byte[19];
        DataInputStream is;
        int entryCount = 0;
        int totalSize = 0;
        int totalChunks = 0;
        int writePos = 0;
        int chunk;
        int n = 10;
        try {
            for (chunk = 0; chunk < n; chunk++) {
                is = new DataInputStream(this.getClass().getResourceAsStream("/" + chunk));
                int n3 = is.available();
                checkIntegrity(n3);
                totalChunks += n3;
            }
            for (chunk = 0; chunk < n; chunk++) {
                if (chunk == 0) {
                    is = new DataInputStream(this.getClass().getResourceAsStream("/" + chunk));
                    int n5 = is.available();
                    is.read(bs, 0, 19);
                    int headerValue = is.readUnsignedByte() + is.readUnsignedByte() * 256;
                    entryCount = midlet.readLittleEndianInt(is);
                    totalSize = midlet.readLittleEndianInt(is);
                    dataSize = midlet.readLittleEndianInt(is);
                    dataSize = midlet.readLittleEndianInt(is);
                    dataSize = totalSize;
                    // The header read so far is 19 + 2 + 16 + 1 = 38 bytes, which is why 38
                    // appears in the offsets below.
                    is.readByte();
                    dataBuffer = new byte[dataSize];
                    // From here on dataSize holds the chunk count, so the last loading step drawn
                    // is 10.
                    dataSize = n;
                    // The packed data is placed at the end of dataBuffer so it finishes exactly at
                    // totalSize: with totalSize 100000 and chunks adding up to 60000 bytes, it
                    // starts at 40038 and fills 59962 bytes.
                    int offset = totalSize - totalChunks + 38;
                    int n8 = n5 - 38;
                    is.read(dataBuffer, offset, n8);
                    writePos = offset + n8;
                    is.close();
                } else {
                    is = new DataInputStream(this.getClass().getResourceAsStream("/" + chunk));
                    int n7 = is.available();
                    is.read(dataBuffer, writePos, n7);
                    writePos += n7;
                    is.close();
                }
                drawLoading(chunk);
            }
            drawLoading(dataSize);
            // Table of runs: offset, length and fill byte per entry
            int readPos = totalSize - totalChunks + 38;
            int[] offsets = new int[entryCount];
            int[] lengths = new int[entryCount];
            byte[] values = new byte[entryCount];
            // Each table entry is 9 bytes: a 4-byte offset, a 4-byte length and a fill byte. A
            // zero length quits the MIDlet.
            for (int k = 0; k < entryCount; ++k) {
                offsets[k] = readIntAt(readPos);
                readPos += 4;
                lengths[k] = readIntAt(readPos);
                if (lengths[k] == 0) {
                    ((MIDlet) midlet).notifyDestroyed();
                    return;
                }
                readPos += 4;
                values[k] = dataBuffer[readPos++];
            }
            // Copy the literal data between the runs into place
            int dst = 0;
            // Expansion works in place, so the write position must stay behind readPos, and
            // entries must be in ascending offset order without overlap.
            for (int seg = 0; seg < entryCount; ++seg) {
                int pos;
                for (pos = dst; pos < offsets[seg]; ++pos) {
                    dataBuffer[pos] = dataBuffer[readPos++];
                }
                dst = pos + lengths[seg];
            }
            for (int k = dst; k < totalSize; ++k) {
                dataBuffer[k] = dataBuffer[readPos++];
            }
            // Fill in the runs
            for (int seg = 0; seg < entryCount; ++seg) {
                int pos = offsets[seg];
                for (int k = 0; k < lengths[seg]; ++k) {
                    dataBuffer[pos++] = values[seg];
                }
            }

        } catch (Exception ex) {
            ((MIDlet) midlet).notifyDestroyed();
            return;
        }
        Object headerRef = null;
        Object streamRef = null;
        Object offsetsRef = null;
        Object lengthsRef = null;
        memory = new byte[65536];
        // The lower 32 KB of memory come from the unpacked data, so totalSize must be at least
        // 32768. This copy is outside the try block, so a shorter size throws here.
        System.arraycopy(dataBuffer, 0, memory, 0, 32768);
    }

    private String saveSlot(int slot) {
        byte[] timeData = new byte[3];
        long totalSeconds = savedSeconds + elapsedMillis / 1000;
        // For example, 3725 seconds is stored as 5, 2, 1 and shown as "1 : 2 : 5". Hours go into a
        // single byte and are read back as 0 to 255.
        timeData[0] = (byte) (totalSeconds % 60);
        timeData[1] = (byte) (totalSeconds / 60 % 60);
        timeData[2] = (byte) (totalSeconds / 3600);
        midlet.writeRecord(recordPrefix + slot, 1, timeData, 0, 3);
        stateSaved = false;
        while (!stateSaved);
        midlet.writeRecord(recordPrefix + slot, 2, memory, 32768, 32768);
        midlet.writeRecord(recordPrefix + slot, 3, metaBuffer, 0, 32);
        return "" + (timeData[2] & 255) + " : " + timeData[1] + " : " + timeData[0];
    }

    private String loadSlot(int slot, boolean timeOnly) {
        byte[] timeData = new byte[3];
        // Returns "" for an empty slot, the time text when timeOnly is set, and otherwise null
        // after restoring.
        if (!midlet.readRecord(recordPrefix + slot, 1, timeData, 0)) {
            return "";
        }
        if (timeOnly) {
            return "" + (timeData[2] & 255) + " : " + timeData[1] + " : " + timeData[0];
        }
        readDone = false;
        midlet.readRecord(recordPrefix + slot, 3, metaBuffer, 0);
        while (!readDone);
        midlet.readRecord(new StringBuffer().append(recordPrefix).append(slot).toString(), 2, memory, 32768);
        int i = 0;
        while (i < 384) dirty[i++] = true;
        savedSeconds = (timeData[2] & 255) * 3600 + timeData[1] * 60 + timeData[0];
        // Play time resumes from the saved value, and the clock restarts here.
        lastTickTime = System.currentTimeMillis();
        return null;
    }

    private void startGame() {
        showSplash();
        loadResources();
        allocBuffers();
        initScreenBuffer();
        drawTitle();
        initialized = true;
        executing = true;
        renderPending = true;
        keyPressMode = true;
        // The clock starts only after loading, so loading time does not count as play time.
        lastTickTime = System.currentTimeMillis();
        recordTexts = new String[3];
    }
}
