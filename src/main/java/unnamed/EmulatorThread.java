package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mgb.j2me.emulator.free.n6131.v0.MGBMIDlet;

/**
 * Runs the emulated CPU, its scan-line timing, timer and interrupts, and the screen refresh on one
 * thread. Registers and counters are locals of run(); only the shared buffers and the pause, save
 * and load flags are static fields.
 *
 * Maps phone key codes onto Game Boy pad bits and draws the pause menu. Every menu key reads and
 * updates the packed menuState.
 */
public class EmulatorThread implements Runnable {

    /**
     * 图形
     */
    private Image backImg;
    private Image bannerImg;
    private Image imgBuffer;

    /**
     * 菜单状态
     * 值为 0 / 1 时为退出对话框（0 选中“是”，1 选中“否”）
     * 0xf0 位：底部菜单项，1 ： 存档，2 ： 读档，3 ： 键盘，4 ： 关于
     * 0xf00 位：存档时选中的记录，0xf000 位：读档时选中的记录
     */
    private int menuState;

    /**
     * Captions of the three save slots; "" means the slot has not been read yet.
     */
    private String[] recordTexts;
    // Cartridge title, set by drawTitle; it names the save slots' record stores.
    private static String title;

    /**
     * Indexed directly by emulated address 0x0000-0xFFFF. Stores to 0x2000-0x7FFF through the
     * write map never land here, and instruction fetches, loads and POP read 0x4000-0x7FFF from
     * dataBuffer instead.
     */
    private static byte[] memory;         // Memory buffer of 64K size
    /**
     * bankOffset is added to the emulated address itself, not to an offset within the window, so
     * block numbers in this array are counted from 0.
     */
    private static byte[] dataBuffer;     // ROM image, banked into the 0x4000-0x7FFF window
    /**
     * Needs at least 24 bytes: 0 A, 1 flags and modes, 2-7 B C D E H L, 8-9 pc, 10-11 sp, 12
     * cycles, 13 frameSkip, 14-15 and 23 bankOffset, 16 timerCycles, 17 divCycles, 18 line, 19
     * bank, 20 cycleLimit, 21-22 key masks.
     */
    private static byte[] metaBuffer;     // Buffer for quick saving and loading of the CPU state

    /**
     * 为 true 时按键交给游戏，否则用于菜单
     *
     * Tested by the fetch loop only when line 144 begins, so a pause starts at the next vertical
     * blank.
     */
    private static volatile boolean keyPressMode;  // cleared while the emulator is paused for saving or loading state
    private MGBMIDlet midlet;
    private static int dataSize;
    private long lastTickTime;
    private long elapsedMillis;
    private long savedSeconds;
    /**
     * Two rows of four RGB values, rebuilt from 0xFF48 and 0xFF49 on drawn frames.
     */
    private static int[][] spritePalettes;  // Palette tables for sprite tiles
    /**
     * Indexed by a two-bit shade, so it needs four entries.
     */
    private static int[] shades;          // Four colour video patterns, lightest first
    // Current background palette: 4 colours
    private static int[] palette;

    /**
     * Read from offset 0 with a scan length of 240 and drawn as 240 by 216 at y 30, so it must
     * hold at least 51840 entries.
     */
    private static int[] frameBuffer;     // RGB pixel buffer drawn to the screen
    // Decoded tiles, 96 pixels each (8 rows of 12 scaled pixels)
    private static int[] tileCache;
    // One row of 21 decoded tiles for the background and for the window
    private static int[] backgroundTiles;
    private static int[] windowTiles;
    /**
     * Both remembered tile rows are set to -1 after each palette refresh on a drawn frame.
     */
    private static int lastBackgroundRow;
    private static int lastWindowRow;
    private static int lastPaletteValue;

    /**
     * One entry per 16 bytes of 0x8000-0x97FF, so 384 entries; an entry is set only when a stored
     * byte differs from the old one.
     */
    private static boolean[] dirty;       // Marks changed 16-byte tiles in the 0x8000-0x97FF range
    // Palette value each cached tile was decoded with
    private static byte[] tilePaletteTag;
    /**
     * 为 false 时忽略按键释放
     */
    private static volatile boolean executing; // Set while the CPU loop is running; halt waits on it from another thread

    /**
     * Checked in the outer loop and the pause wait only, never inside the fetch loop.
     */
    private static volatile boolean running; // Keeps the emulation thread running
    /**
     * 为 false 时忽略按键
     */
    private static boolean initialized;
    /**
     * False is a request handled in the pause wait loop, which sets it back to true once the save
     * is done.
     */
    private static volatile boolean stateSaved;    // state of saving game
    /**
     * False is a request handled in the pause wait loop, which sets it back to true once the load
     * is done.
     */
    private static volatile boolean readDone;      // state of loading game

    /**
     * GameBoy方向键
     *
     * Low four bits are used, a set bit meaning a pressed key; they are read when bit 4 of a value
     * written to 0xFF00 is clear, and inverted in the register.
     */
    private static int directionKeys;     // direction keys 
    /**
     * GameBoy功能键
     *
     * Same layout as directionKeys, read when bit 5 of the written value is clear.
     */
    private static int buttonKeys;        // action keys

    /**
     * 关联画布对象
     *
     * run takes getKeyStates and flushGraphics from it.
     */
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
        freeBuffers();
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
        running = false;
        while (executing);
    }

    private void initRegisters() {
        // initRegisters needs memory, which is only allocated by loadResources.
        memory[65280] = 63;
        memory[65344] = -111;
        memory[65351] = -4;
        memory[65353] = -1;
        memory[65352] = -1;
    }

    // Reads a little-endian 32-bit value from the data buffer.
    private int readIntAt(int offset) {
        return (dataBuffer[offset] & 0xFF) + (dataBuffer[offset + 1] & 0xFF) * 256 + (dataBuffer[offset + 2] & 0xFF) * 65536 + (dataBuffer[offset + 3] & 0xFF) * 16777216;
    }

    // Quits when a resource chunk has an unexpected size.
    private void checkIntegrity(int size) {
        if (size < 11957 || size > 11977) {
            midlet.notifyDestroyed();
        }
    }

    private void loadResources() {

        byte[] header = new byte[19];
        DataInputStream is;
        int entryCount = 0;
        int totalSize = 0;
        int totalChunks = 0;
        int writePos = 0;
        int chunk;
        int chunkCount = 10;
        try {
            for (chunk = 0; chunk < chunkCount; chunk++) {
                is = new DataInputStream(this.getClass().getResourceAsStream("/" + chunk));
                int chunkSize = is.available();
                is.close();
                checkIntegrity(chunkSize);
                totalChunks += chunkSize;
            }
            for (chunk = 0; chunk < chunkCount; chunk++) {
                if (chunk == 0) {
                    is = new DataInputStream(this.getClass().getResourceAsStream("/" + chunk));
                    int chunkSize = is.available();
                    is.read(header, 0, 19);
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
                    dataSize = chunkCount;
                    // The packed data is placed at the end of dataBuffer so it finishes exactly at
                    // totalSize: with totalSize 100000 and chunks adding up to 60000 bytes, it
                    // starts at 40038 and fills 59962 bytes.
                    int offset = totalSize - totalChunks + 38;
                    int packedLength = chunkSize - 38;
                    is.read(dataBuffer, offset, packedLength);
                    writePos = offset + packedLength;
                    is.close();
                } else {
                    is = new DataInputStream(this.getClass().getResourceAsStream("/" + chunk));
                    int chunkSize = is.available();
                    is.read(dataBuffer, writePos, chunkSize);
                    writePos += chunkSize;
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
                    midlet.notifyDestroyed();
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
            midlet.notifyDestroyed();
            return;
        }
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
        midlet.writeRecord(title + slot, 1, timeData, 0, 3);
        stateSaved = false;
        while (!stateSaved);
        midlet.writeRecord(title + slot, 2, memory, 32768, 32768);
        midlet.writeRecord(title + slot, 3, metaBuffer, 0, 32);
        return "" + (timeData[2] & 255) + " : " + timeData[1] + " : " + timeData[0];
    }

    private String loadSlot(int slot, boolean timeOnly) {
        byte[] timeData = new byte[3];
        // Returns "" for an empty slot, the time text when timeOnly is set, and otherwise null
        // after restoring.
        if (!midlet.readRecord(title + slot, 1, timeData, 0)) {
            return "";
        }
        if (timeOnly) {
            return "" + (timeData[2] & 255) + " : " + timeData[1] + " : " + timeData[0];
        }
        midlet.readRecord(title + slot, 3, metaBuffer, 0);
        readDone = false;
        while (!readDone);
        midlet.readRecord(title + slot, 2, memory, 32768);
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
        // A failed load has already asked for the MIDlet's end and left memory unset.
        if (memory == null) {
            return;
        }
        initBuffers();
        initRegisters();
        drawTitle();
        initialized = true;
        executing = true;
        running = true;
        keyPressMode = true;
        // The clock starts only after loading, so loading time does not count as play time.
        lastTickTime = System.currentTimeMillis();
        recordTexts = new String[3];
    }

    //================================================================
    // run emulation    
    //================================================================
    public void run() {
        // Taken once and reused for every frame drawn.
        Graphics graphics = canvas.currentGraphics();
        // memory and dataBuffer are dereferenced only after this call returns, and only when the
        // load worked.
        startGame();
        if (memory == null) {
            return;
        }
        // pos starts equal to pc because 0x0100 is below the banked window, so the first fetches
        // come from memory.
        int pos = 256;
        // mem is the array instructions are fetched from and pos the index into it. Outside
        // 0x4000-0x7FFF, mem is memory and pos equals pc; inside, mem is dataBuffer and pos is pc
        // + bankOffset. Every jump, call, return, restart and interrupt recomputes both;
        // straight-line code moves them together.
        byte[] mem = memory;
        // Timer shift counts, indexed by the two clock-select bits of 0xFF07: one tick per 256, 4,
        // 16 or 64 counted cycles.
        int[] timerShifts = new int[4];
        timerShifts[0] = 8;
        timerShifts[1] = 2;
        timerShifts[2] = 4;
        timerShifts[3] = 6;
        byte lastPal1 = 0;
        byte lastPal0 = 0;
        // Starts at 1, so writes to 0x4000-0x5FFF reach the bank number until an odd value is
        // written to 0x6000-0x7FFF.
        int romBankMode = 1;
        // Counts whole 16 KiB blocks in dataBuffer. A trailing partial block is not counted, and
        // bank numbers at or beyond this count are refused.
        int bankCount = dataBuffer.length / 16384;
        // Both key masks start clear; a state load replaces them.
        directionKeys = 0;
        buttonKeys = 0;
        int divCycles = 0;
        int timerCycles = 0;
        int bank = 0;
        int bankOffset = 0;
        int cycles = 0;
        int line = 0;
        // End of the current slice; 21 is the first of the three per line.
        int cycleLimit = 21;
        // Starts at 1, so the first frame is not rendered; drawing happens when it reaches 7.
        int frameSkip = 1;
        // Flags and modes are ints holding 0 or 1, packed into a byte only for PUSH AF and the
        // saved state.
        int halted = 0;
        int ime = 0;
        int inVBlank = 0;
        int flagZ = 1;
        int flagN = 0;
        int flagC = 0;
        // Start state: A 0x01, BC 0x0013, DE 0x00D8, HL 0x014D, Z set, SP 0xFFFE, execution from
        // 0x0100.
        int regA = 1;
        int regC = 19;
        int regB = 0;
        int regE = 216;
        int regD = 0;
        int regL = 77;
        int regH = 1;
        int sp = 65534;
        int pc = 256;
        // running is checked only here and in the pause wait loop, never inside the fetch
        // loop, so clearing it stops the thread at the next pause.
        while (running) {
            // While paused this loop spins without sleeping, handling save and load requests and
            // returning once running is false.
            while (!keyPressMode) {
                if (!running) {
                    return;
                }
                // A false stateSaved asks for a save: registers and loop state are packed into
                // metaBuffer bytes 0-23, then the flag is set so the save is not repeated while
                // paused.
                if (!stateSaved) {
                    metaBuffer[0] = (byte) regA;
                    // Flag byte: bit 7 Z, bit 6 N, bit 4 C, bit 3 ime, bit 2 halted, bit 1
                    // inVBlank, bit 0 romBankMode. Bits 7, 6 and 4 match the layout PUSH AF
                    // stores.
                    metaBuffer[1] = (byte) ((flagZ != 0 ? 128 : 0) + (flagN != 0 ? 64 : 0) + (flagC != 0 ? 16 : 0)
                            + (ime != 0 ? 8 : 0) + (halted != 0 ? 4 : 0) + (inVBlank != 0 ? 2 : 0) + (romBankMode != 0 ? 1 : 0));
                    metaBuffer[2] = (byte) regB;
                    metaBuffer[3] = (byte) regC;
                    metaBuffer[4] = (byte) regD;
                    metaBuffer[5] = (byte) regE;
                    metaBuffer[6] = (byte) regH;
                    metaBuffer[7] = (byte) regL;
                    // Sixteen-bit values are stored low byte first.
                    metaBuffer[8] = (byte) (pc & 0xff);
                    metaBuffer[9] = (byte) (pc >>> 8);
                    metaBuffer[10] = (byte) (sp & 0xff);
                    metaBuffer[11] = (byte) (sp >>> 8);
                    // Only the low byte of cycles is stored.
                    metaBuffer[12] = (byte) (cycles & 0xff);
                    metaBuffer[13] = (byte) frameSkip;
                    // Bytes 14 and 15 hold the low 16 bits of bankOffset, byte 23 the rest.
                    metaBuffer[14] = (byte) (bankOffset & 0xff);
                    metaBuffer[15] = (byte) (bankOffset >>> 8);
                    metaBuffer[23] = (byte) (bankOffset >>> 16);
                    metaBuffer[16] = (byte) timerCycles;
                    metaBuffer[17] = (byte) divCycles;
                    metaBuffer[18] = (byte) line;
                    // bank is at most 127, so one byte holds it.
                    metaBuffer[19] = (byte) bank;
                    metaBuffer[20] = (byte) cycleLimit;
                    metaBuffer[21] = (byte) directionKeys;
                    metaBuffer[22] = (byte) buttonKeys;
                    stateSaved = true;
                }
                // A false readDone asks for a load from metaBuffer. It is handled after the save
                // in the same pass, so when both are requested, the state just saved is read
                // straight back.
                if (!readDone) {
                    // Every byte is masked with 0xff so values above 127 do not come back
                    // negative.
                    regA = metaBuffer[0] & 0xff;
                    byte flags = metaBuffer[1];
                    // metaBuffer holds signed bytes, so a negative flag byte means bit 7, which is
                    // Z.
                    flagZ = flags < 0 ? 1 : 0;
                    flagN = (flags & 0x40) > 0 ? 1 : 0;
                    flagC = (flags & 0x10) > 0 ? 1 : 0;
                    ime = (flags & 8) > 0 ? 1 : 0;
                    halted = (flags & 4) > 0 ? 1 : 0;
                    inVBlank = (flags & 2) > 0 ? 1 : 0;
                    romBankMode = (flags & 1) > 0 ? 1 : 0;
                    regB = metaBuffer[2] & 0xff;
                    regC = metaBuffer[3] & 0xff;
                    regD = metaBuffer[4] & 0xff;
                    regE = metaBuffer[5] & 0xff;
                    regH = metaBuffer[6] & 0xff;
                    regL = metaBuffer[7] & 0xff;
                    pc = (metaBuffer[8] & 0xff) + ((metaBuffer[9] & 0xff) << 8);
                    sp = (metaBuffer[10] & 0xff) + ((metaBuffer[11] & 0xff) << 8);
                    cycles = metaBuffer[12] & 0xff;
                    frameSkip = metaBuffer[13] & 0xff;
                    bankOffset = (metaBuffer[14] & 0xff) + ((metaBuffer[15] & 0xff) << 8) + ((metaBuffer[23] & 0xff) << 16);
                    timerCycles = metaBuffer[16] & 0xff;
                    divCycles = metaBuffer[17] & 0xff;
                    line = metaBuffer[18] & 0xff;
                    bank = metaBuffer[19] & 0xff;
                    cycleLimit = metaBuffer[20] & 0xff;
                    directionKeys = metaBuffer[21] & 0xff;
                    buttonKeys = metaBuffer[22] & 0xff;
                    // pos is not part of the saved state; it is rebuilt from pc and the restored
                    // bankOffset, the same way a jump maps its target.
                    if (pc >= 16384 && pc < 32768) {
                        mem = dataBuffer;
                        pos = pc + bankOffset;
                    } else {
                        mem = memory;
                        pos = pc;
                    }
                    // lastPaletteValue and the two remembered palette bytes are zeroed. For the palettes
                    // this forces a rebuild on the next drawn frame, unless the register holds 0.
                    lastPaletteValue = 0;
                    lastPal1 = 0;
                    lastPal0 = 0;
                    readDone = true;
                }
            }
            // Busy-waits until getKeyStates reports no key held, so execution resumes only after
            // every key is released.
            while (canvas.getKeyStates() != 0) {}
            // Set once the wait is over, just before the first fetch; a pause does not clear it.
            executing = true;
            while (true) {
                /* Fetches and executes an opcode */
                pc++;
                // pc is advanced before the fetch, so while an instruction runs, pc already points
                // past its opcode and operands are read at mem[pos].
                byte opcode = mem[pos++];
                // Opcodes are signed bytes: 0x00-0x7F take the first switch and 0x80-0xFF the
                // second, where case -128 is 0x80 and -1 is 0xFF. An opcode with no case changes
                // nothing and adds no cycles.
                if (opcode >= 0) {
                    switch (opcode) {
                        case 0:
                            /* OpCode NOP */
                            cycles++;
                            break;
                        // The operand is little-endian: C from the first byte, B from the second.
                        case 1:
                            /* OpCode LD BC,nn */
                            regC = mem[pos] & 0xff;
                            regB = mem[pos + 1] & 0xff;
                            pos += 2;
                            pc += 2;
                            cycles += 3;
                            break;
                        // The address is B:C, and the store goes through the write map below, so
                        // it may switch banks or hit a register instead of memory.
                        case 2:
                            {
                                /* OpCode LD (BC),A */
                                // Writes go through the memory map: tile RAM, I/O registers and MBC1 bank switching
                                int addr = regC + (regB << 8);
                                // Write map used by every store to a computed address.
                                // 0x9800-0xFEFF and 0xFF70-0xFFFF are plain stores; 0x8000-0x97FF
                                // is stored and marks its tile dirty; 0xFF00-0xFF6F goes through
                                // the register switch; 0x2000-0x7FFF drives bank switching;
                                // anything below 0x2000 is ignored.
                                if (addr >= 38912 && addr < 65280 || addr >= 65392) {
                                    memory[addr] = (byte) regA;
                                } else if (addr >= 32768 && addr < 38912) {
                                    // An equal value is not stored again, so a write that changes
                                    // nothing does not mark the tile dirty.
                                    if ((memory[addr] & 0xff) != regA) {
                                        memory[addr] = (byte) regA;
                                        // Subtraction binds tighter than >>>, so this is the index
                                        // of the 16-byte tile. Example: 0x8000 gives 0, 0x8010
                                        // gives 1 and 0x97FF gives 383, so dirty needs 384
                                        // entries.
                                        dirty[addr - 32768 >>> 4] = true;
                                    }
                                } else if (addr >= 65280) {
                                    switch (addr) {
                                        case 65280:
                                            {
                                                // Only bits 4 and 5 of the written value survive;
                                                // every other bit reads back as 1. A clear bit 4
                                                // selects directionKeys and a clear bit 5 selects
                                                // buttonKeys. If both are clear, both masks are
                                                // ORed and a key from either group reads as pressed.
                                                int select = regA | 0xcf;
                                                int keys = 0;
                                                if ((select & 0x10) == 0) {
                                                    keys |= directionKeys;
                                                }
                                                if ((select & 0x20) == 0) {
                                                    keys |= buttonKeys;
                                                }
                                                // Pressed keys are set bits in keys, and the XOR
                                                // turns them into 0 bits in the low nibble. Example:
                                                // writing 0x20 gives select 0xEF; with directionKeys
                                                // 0x01 the register becomes 0xEE. The value is built
                                                // only when the register is written, so a key change
                                                // shows up after the next write to 0xFF00.
                                                memory[65280] = (byte) (keys ^ select);
                                                break;
                                            }
                                        case 65282:
                                            // Setting bit 0 of 0xFF02 completes a transfer at
                                            // once: bit 3 of 0xFF0F is raised and 0xFF01 reads
                                            // 0xFF. A clear bit 0 stores 0 in 0xFF01. 0xFF02
                                            // itself is never stored.
                                            if ((regA & 1) > 0) {
                                                memory[65295] |= 8;
                                                memory[65281] = -1;
                                                break;
                                            }
                                            memory[65281] = 0;
                                            break;
                                        // A write to 0xFF04 or 0xFF44 resets that register to
                                        // zero, whatever the value. 0xFF44 is rewritten with the
                                        // line number at the end of every line anyway.
                                        case 65284:
                                        case 65348:
                                            memory[addr] = 0;
                                            break;
                                        case 65350:
                                            {
                                                // Writing 0xFF46 copies 160 bytes from value * 256
                                                // into 0xFE00-0xFE9F in a single step, and the
                                                // register itself is not stored. Example: 0xC1
                                                // copies 0xC100-0xC19F.
                                                int source = regA << 8;
                                                // A source inside 0x4000-0x7FFF is copied from the
                                                // bank selected at the time of the write.
                                                if (source >= 16384 && source < 32768) {
                                                    System.arraycopy(dataBuffer, source + bankOffset, memory, 65024, 160);
                                                    break;
                                                }
                                                // Every other source is copied from memory.
                                                // System.arraycopy copies as if through a temporary
                                                // buffer, so a source range that overlaps the target
                                                // still copies correctly.
                                                System.arraycopy(memory, source, memory, 65024, 160);
                                                break;
                                            }
                                        default:
                                            // All other registers in 0xFF00-0xFF6F are stored as
                                            // written. Reads of them come straight from memory, so
                                            // they return what was last stored.
                                            memory[addr] = (byte) regA;
                                            break;
                                    }
                                } else if (addr >= 8192 && addr < 32768) {
                                    // Writes to 0x2000-0x7FFF never reach memory; they only drive
                                    // the bank-switching state. Addresses below 0x2000 match none
                                    // of the branches and the write is dropped.
                                    if (addr < 16384) {
                                        // Seven bits are taken here, so this write also replaces
                                        // any upper bits that were set earlier through the
                                        // 0x4000-0x5FFF range.
                                        bank = regA & 0x7f;
                                        // A bank number at or beyond bankCount leaves bankOffset
                                        // unchanged. The bank variable itself keeps the refused
                                        // number, and a later write to 0x4000-0x5FFF builds on its
                                        // low five bits.
                                        if (bankCount > bank) {
                                            // The banked window is read as dataBuffer[bankOffset +
                                            // addr] with addr still in 0x4000-0x7FFF, so the
                                            // offset is (bank - 1) * 16384 rather than bank *
                                            // 16384. Example: bank 3 gives 32768, and address
                                            // 0x4000 then reads byte 49152, the start of the
                                            // fourth 16 KiB block. Banks 0 and 1 both give offset
                                            // 0, so the window then shows block 1.
                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                        }
                                    } else if (addr >= 24576) {
                                        // An even value written to 0x6000-0x7FFF sets romBankMode
                                        // and an odd value clears it. The mode only decides
                                        // whether the next branch may change the bank number.
                                        romBankMode = (regA & 1) == 0 ? 1 : 0;
                                    } else if (romBankMode != 0) {
                                        // Keeps the low five bits of the current bank and puts the
                                        // two written bits above them. Example: bank 5 and a
                                        // written value of 2 give 5 + 64 = 69. This only happens
                                        // while romBankMode is set; otherwise writes to
                                        // 0x4000-0x5FFF change nothing.
                                        bank = (bank & 0x1f) + ((regA & 3) << 5);
                                        if (bankCount > bank) {
                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                        }
                                    }
                                }
                                cycles += 2;
                                break;
                            }
                        // Carries from C into B and wraps 0xFFFF to 0x0000; Z and carry are left
                        // as they were.
                        case 3:
                            /* OpCode INC BC */
                            if (regC < 255) {
                                regC++;
                            } else {
                                regC = 0;
                                regB = regB + 1 & 0xff;
                            }
                            flagN = 0;
                            cycles += 2;
                            break;
                        // Z is set only on the wrap from 255 to 0; carry is left alone.
                        case 4:
                            /* OpCode INC B */
                            if (regB < 255) {
                                regB++;
                                flagZ = 0;
                            } else {
                                regB = 0;
                                flagZ = 1;
                            }
                            flagN = 0;
                            cycles++;
                            break;
                        // The mask wraps 0 to 255; Z follows the result and carry is left alone.
                        case 5:
                            /* OpCode DEC B */
                            regB = regB - 1 & 0xff;
                            flagZ = regB == 0 ? 1 : 0;
                            flagN = 1;
                            cycles++;
                            break;
                        // The immediate byte is read at pos and both counters step past it.
                        case 6:
                            /* OpCode LD B,n */
                            regB = mem[pos++] & 0xff;
                            pc++;
                            cycles += 2;
                            break;
                        // Rotates bit 7 into bit 0 and into carry. For A of 128 or more, A + A -
                        // 255 equals (2A - 256) + 1. Example: 0x81 becomes 0x03 with carry set. Z
                        // is always cleared.
                        case 7:
                            /* OpCode RLCA */
                            flagZ = 0;
                            if (regA < 128) {
                                flagC = 0;
                                regA += regA;
                            } else {
                                flagC = 1;
                                regA += regA - 255;
                            }
                            flagN = 0;
                            cycles++;
                            break;
                        // Stores straight into memory without the write map, low byte at nn and
                        // high byte at nn + 1.
                        case 8:
                            {
                                /* OpCode LD (nn),SP */
                                int addr = (mem[pos] & 0xff) + ((mem[pos + 1] & 0xff) << 8);
                                pos += 2;
                                pc += 2;
                                memory[addr] = (byte) (sp & 0xff);
                                memory[addr + 1] = (byte) (sp >>> 8);
                                cycles += 5;
                                break;
                            }
                        // The carry out of L is added into H, and the carry out of H sets flagC.
                        // Example: HL 0x00FF plus BC 0x0001 gives HL 0x0100 with carry clear. Z is
                        // left as it was.
                        case 9:
                            /* OpCode ADD HL,BC */
                            regL += regC;
                            if (regL >= 256) {
                                regL -= 256;
                                regH += regB + 1;
                            } else {
                                regH += regB;
                            }
                            if (regH >= 256) {
                                flagC = 1;
                                regH -= 256;
                            } else {
                                flagC = 0;
                            }
                            flagN = 0;
                            cycles += 2;
                            break;
                        // Reads through the ROM window for 0x4000-0x7FFF and from memory
                        // elsewhere, so registers read back their stored value.
                        case 10:
                            {
                                /* OpCode LD A,(BC) */
                                int addr = regC + (regB << 8);
                                regA = (addr >= 16384 && addr < 32768 ? dataBuffer[bankOffset + addr] : memory[addr]) & 0xff;
                                cycles += 2;
                                break;
                            }
                        // Borrows from B when C is 0 and wraps 0x0000 to 0xFFFF; Z is left as it
                        // was.
                        case 11:
                            /* OpCode DEC BC */
                            if (regC > 0) {
                                regC--;
                            } else {
                                regC = 255;
                                regB = regB - 1 & 0xff;
                            }
                            flagN = 1;
                            cycles += 2;
                            break;
                        case 12:
                            /* OpCode INC C */
                            if (regC < 255) {
                                regC++;
                                flagZ = 0;
                            } else {
                                regC = 0;
                                flagZ = 1;
                            }
                            flagN = 0;
                            cycles++;
                            break;
                        case 13:
                            /* OpCode DEC C */
                            regC = regC - 1 & 0xff;
                            flagZ = regC == 0 ? 1 : 0;
                            flagN = 1;
                            cycles++;
                            break;
                        case 14:
                            /* OpCode LD C,n */
                            regC = mem[pos++] & 0xff;
                            pc++;
                            cycles += 2;
                            break;
                        // Bit 0 goes to both bit 7 and carry. Example: 0x01 becomes 0x80 with
                        // carry set. Z is always cleared.
                        case 15:
                            /* OpCode RRCA */
                            flagZ = 0;
                            if ((regA & 1) > 0) {
                                flagC = 1;
                                regA = (regA >>> 1) + 128;
                            } else {
                                flagC = 0;
                                regA >>>= 1;
                            }
                            flagN = 0;
                            cycles++;
                            break;
                        // Handled exactly like HALT: pc and pos stay on this opcode, ime is set
                        // and cycles jump to the end of the current slice.
                        case 16:
                            /* OpCode STOP */
                            ime = 1;
                            halted = 1;
                            pc--;
                            pos--;
                            if (inVBlank != 0) {
                                cycles = 114;
                                break;
                            }
                            cycles = cycleLimit;
                            break;
                        case 17:
                            /* OpCode LD DE,nn */
                            regE = mem[pos] & 0xff;
                            regD = mem[pos + 1] & 0xff;
                            pos += 2;
                            pc += 2;
                            cycles += 3;
                            break;
                        // Same write map as LD (BC),A, with the address from D:E.
                        case 18:
                            {
                                /* OpCode LD (DE),A */
                                int addr = regE + (regD << 8);
                                if (addr >= 38912 && addr < 65280 || addr >= 65392) {
                                    memory[addr] = (byte) regA;
                                } else if (addr >= 32768 && addr < 38912) {
                                    if ((memory[addr] & 0xff) != regA) {
                                        memory[addr] = (byte) regA;
                                        dirty[addr - 32768 >>> 4] = true;
                                    }
                                } else if (addr >= 65280) {
                                    switch (addr) {
                                        case 65280:
                                            {
                                                int select = regA | 0xcf;
                                                int keys = 0;
                                                if ((select & 0x10) == 0) {
                                                    keys |= directionKeys;
                                                }
                                                if ((select & 0x20) == 0) {
                                                    keys |= buttonKeys;
                                                }
                                                memory[65280] = (byte) (keys ^ select);
                                                break;
                                            }
                                        case 65282:
                                            if ((regA & 1) > 0) {
                                                memory[65295] |= 8;
                                                memory[65281] = -1;
                                                break;
                                            }
                                            memory[65281] = 0;
                                            break;
                                        case 65284:
                                        case 65348:
                                            memory[addr] = 0;
                                            break;
                                        case 65350:
                                            {
                                                int source = regA << 8;
                                                if (source >= 16384 && source < 32768) {
                                                    System.arraycopy(dataBuffer, source + bankOffset, memory, 65024, 160);
                                                    break;
                                                }
                                                System.arraycopy(memory, source, memory, 65024, 160);
                                                break;
                                            }
                                        default:
                                            memory[addr] = (byte) regA;
                                            break;
                                    }
                                } else if (addr >= 8192 && addr < 32768) {
                                    if (addr < 16384) {
                                        bank = regA & 0x7f;
                                        if (bankCount > bank) {
                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                        }
                                    } else if (addr >= 24576) {
                                        romBankMode = (regA & 1) == 0 ? 1 : 0;
                                    } else if (romBankMode != 0) {
                                        bank = (bank & 0x1f) + ((regA & 3) << 5);
                                        if (bankCount > bank) {
                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                        }
                                    }
                                }
                                cycles += 2;
                                break;
                            }
                        case 19:
                            /* OpCode INC DE */
                            if (regE < 255) {
                                regE++;
                            } else {
                                regE = 0;
                                regD = regD + 1 & 0xff;
                            }
                            flagN = 0;
                            cycles += 2;
                            break;
                        case 20:
                            /* OpCode INC D */
                            if (regD < 255) {
                                regD++;
                                flagZ = 0;
                            } else {
                                regD = 0;
                                flagZ = 1;
                            }
                            flagN = 0;
                            cycles++;
                            break;
                        case 21:
                            /* OpCode DEC D */
                            regD = regD - 1 & 0xff;
                            flagZ = regD == 0 ? 1 : 0;
                            flagN = 1;
                            cycles++;
                            break;
                        case 22:
                            /* OpCode LD D,n */
                            regD = mem[pos++] & 0xff;
                            pc++;
                            cycles += 2;
                            break;
                        // Bit 7 goes to carry and the old carry enters at bit 0. Example: A 0x80
                        // with carry set becomes 0x01 with carry set. Z is always cleared.
                        case 23:
                            /* OpCode RLA */
                            flagZ = 0;
                            if (regA >= 128) {
                                regA = regA + regA - 256 + (flagC != 0 ? 1 : 0);
                                flagC = 1;
                            } else {
                                regA = regA + regA + (flagC != 0 ? 1 : 0);
                                flagC = 0;
                            }
                            flagN = 0;
                            cycles++;
                            break;
                        // The operand is signed and the extra 1 steps over it. Example: with
                        // operand 0xFE the offset is -1, so pos lands back on the JR opcode and
                        // the instruction repeats.
                        case 24:
                            {
                                /* OpCode JR n */
                                int offset = mem[pos] + 1;
                                // pos and pc move by the same amount, so the pos and pc relation
                                // set at the last jump is kept.
                                pos += offset;
                                pc += offset;
                                cycles += 3;
                                break;
                            }
                        case 25:
                            /* OpCode ADD HL,DE */
                            regL += regE;
                            if (regL >= 256) {
                                regL -= 256;
                                regH += regD + 1;
                            } else {
                                regH += regD;
                            }
                            if (regH >= 256) {
                                flagC = 1;
                                regH -= 256;
                            } else {
                                flagC = 0;
                            }
                            flagN = 0;
                            cycles += 2;
                            break;
                        case 26:
                            {
                                /* OpCode LD A,(DE) */
                                int addr = regE + (regD << 8);
                                regA = (addr >= 16384 && addr < 32768 ? dataBuffer[bankOffset + addr] : memory[addr]) & 0xff;
                                cycles += 2;
                                break;
                            }
                        case 27:
                            /* OpCode DEC DE */
                            if (regE > 0) {
                                regE--;
                            } else {
                                regE = 255;
                                regD = regD - 1 & 0xff;
                            }
                            flagN = 1;
                            cycles += 2;
                            break;
                        case 28:
                            /* OpCode INC E */
                            if (regE < 255) {
                                regE++;
                                flagZ = 0;
                            } else {
                                regE = 0;
                                flagZ = 1;
                            }
                            flagN = 0;
                            cycles++;
                            break;
                        case 29:
                            /* OpCode DEC E */
                            regE = regE - 1 & 0xff;
                            flagZ = regE == 0 ? 1 : 0;
                            flagN = 1;
                            cycles++;
                            break;
                        case 30:
                            /* OpCode LD E,n */
                            regE = mem[pos++] & 0xff;
                            pc++;
                            cycles += 2;
                            break;
                        case 31:
                            /* OpCode RRA */
                            flagZ = 0;
                            if ((regA & 1) > 0) {
                                regA = (regA >>> 1) + (flagC != 0 ? 128 : 0);
                                flagC = 1;
                            } else {
                                regA = (regA >>> 1) + (flagC != 0 ? 128 : 0);
                                flagC = 0;
                            }
                            flagN = 0;
                            cycles++;
                            break;
                        // Taken, it makes the same relative step as JR and costs 3; not taken,
                        // only the operand is skipped and it costs 2.
                        case 32:
                            /* OpCode JR NZ,n */
                            if (flagZ == 0) {
                                int offset = mem[pos] + 1;
                                pos += offset;
                                pc += offset;
                                cycles += 3;
                                break;
                            }
                            // Not taken: pc and pos step over the operand only.
                            cycles += 2;
                            pc++;
                            pos++;
                            break;
                        // The operand is little-endian: L from the first byte, H from the second.
                        case 33:
                            /* OpCode LD HL,nn */
                            regL = mem[pos] & 0xff;
                            regH = mem[pos + 1] & 0xff;
                            pos += 2;
                            pc += 2;
                            cycles += 3;
                            break;
                        // Stores through the write map first, then increments HL with a carry from
                        // L into H, wrapping 0xFFFF to 0; flags are untouched.
                        case 34:
                            {
                                /* OpCode LDI (HL),A */
                                int addr = regL + (regH << 8);
                                if (addr >= 38912 && addr < 65280 || addr >= 65392) {
                                    memory[addr] = (byte) regA;
                                } else if (addr >= 32768 && addr < 38912) {
                                    if ((memory[addr] & 0xff) != regA) {
                                        memory[addr] = (byte) regA;
                                        dirty[addr - 32768 >>> 4] = true;
                                    }
                                } else if (addr >= 65280) {
                                    switch (addr) {
                                        case 65280:
                                            {
                                                int select = regA | 0xcf;
                                                int keys = 0;
                                                if ((select & 0x10) == 0) {
                                                    keys |= directionKeys;
                                                }
                                                if ((select & 0x20) == 0) {
                                                    keys |= buttonKeys;
                                                }
                                                memory[65280] = (byte) (keys ^ select);
                                                break;
                                            }
                                        case 65282:
                                            if ((regA & 1) > 0) {
                                                memory[65295] |= 8;
                                                memory[65281] = -1;
                                                break;
                                            }
                                            memory[65281] = 0;
                                            break;
                                        case 65284:
                                        case 65348:
                                            memory[addr] = 0;
                                            break;
                                        case 65350:
                                            {
                                                int source = regA << 8;
                                                if (source >= 16384 && source < 32768) {
                                                    System.arraycopy(dataBuffer, source + bankOffset, memory, 65024, 160);
                                                    break;
                                                }
                                                System.arraycopy(memory, source, memory, 65024, 160);
                                                break;
                                            }
                                        default:
                                            memory[addr] = (byte) regA;
                                            break;
                                    }
                                } else if (addr >= 8192 && addr < 32768) {
                                    if (addr < 16384) {
                                        bank = regA & 0x7f;
                                        if (bankCount > bank) {
                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                        }
                                    } else if (addr >= 24576) {
                                        romBankMode = (regA & 1) == 0 ? 1 : 0;
                                    } else if (romBankMode != 0) {
                                        bank = (bank & 0x1f) + ((regA & 3) << 5);
                                        if (bankCount > bank) {
                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                        }
                                    }
                                }
                                // The increment uses the value of HL from before the store, so a
                                // bank write through HL still moves HL on.
                                if (regL < 255) {
                                    regL++;
                                } else {
                                    regL = 0;
                                    regH = regH + 1 & 0xff;
                                }
                                cycles += 2;
                                break;
                            }
                        case 35:
                            /* OpCode INC HL */
                            if (regL < 255) {
                                regL++;
                            } else {
                                regL = 0;
                                regH = regH + 1 & 0xff;
                            }
                            flagN = 0;
                            cycles += 2;
                            break;
                        case 36:
                            /* OpCode INC H */
                            if (regH < 255) {
                                regH++;
                                flagZ = 0;
                            } else {
                                regH = 0;
                                flagZ = 1;
                            }
                            flagN = 0;
                            cycles++;
                            break;
                        case 37:
                            /* OpCode DEC H */
                            regH = regH - 1 & 0xff;
                            flagZ = regH == 0 ? 1 : 0;
                            flagN = 1;
                            cycles++;
                            break;
                        case 38:
                            /* OpCode LD H,n */
                            regH = mem[pos++] & 0xff;
                            pc++;
                            cycles += 2;
                            break;
                        // Decimal adjust uses only N and the digits of A; no other flag feeds in.
                        case 39:
                            /* OpCode DAA */
                            if (flagN != 0) {
                                // After a subtraction the low digit is capped at 9, and a high
                                // digit above 0x90 is capped at 0x90 with carry set. Example: A
                                // 0x1F becomes 0x19 with carry clear.
                                int low = regA & 0xf;
                                int high = regA & 0xf0;
                                regA = low > 9 ? 9 : low;
                                if (high > 144) {
                                    flagC = 1;
                                    regA += 144;
                                } else {
                                    flagC = 0;
                                    regA += high;
                                }
                            } else {
                                // After an addition a low digit above 9 gets 6 added, and a result
                                // above 0x9F loses 0xA0 with carry set. Example: 0x0F becomes
                                // 0x15; 0xA5 becomes 0x05 with carry set.
                                if ((regA & 0xf) > 9) {
                                    regA += 6;
                                }
                                if (regA > 159) {
                                    regA -= 160;
                                    flagC = 1;
                                } else {
                                    flagC = 0;
                                }
                            }
                            // Z follows the adjusted value; N is left as it was.
                            flagZ = regA == 0 ? 1 : 0;
                            cycles++;
                            break;
                        case 40:
                            /* OpCode JR Z,n */
                            if (flagZ != 0) {
                                int offset = mem[pos] + 1;
                                pos += offset;
                                pc += offset;
                                cycles += 3;
                                break;
                            }
                            cycles += 2;
                            pos++;
                            pc++;
                            break;
                        // Doubles HL; the carry out of L is added into H before H is doubled.
                        // Example: HL 0x80FF becomes 0x01FE with carry set.
                        case 41:
                            /* OpCode ADD HL,HL */
                            regL += regL;
                            if (regL >= 256) {
                                regL -= 256;
                                regH += regH + 1;
                            } else {
                                regH += regH;
                            }
                            if (regH >= 256) {
                                flagC = 1;
                                regH -= 256;
                            } else {
                                flagC = 0;
                            }
                            flagN = 0;
                            cycles += 2;
                            break;
                        // Reads first, then increments HL with a carry into H; flags are
                        // untouched.
                        case 42:
                            {
                                /* OpCode LDI A,(HL) */
                                int addr = regL + (regH << 8);
                                regA = (addr >= 16384 && addr < 32768 ? dataBuffer[bankOffset + addr] : memory[addr]) & 0xff;
                                if (regL < 255) {
                                    regL++;
                                } else {
                                    regL = 0;
                                    regH = regH + 1 & 0xff;
                                }
                                cycles += 2;
                                break;
                            }
                        // Borrows from H when L is 0 and wraps 0x0000 to 0xFFFF; Z is left as it
                        // was.
                        case 43:
                            /* OpCode DEC HL */
                            if (regL > 0) {
                                regL--;
                            } else {
                                regL = 255;
                                regH = regH - 1 & 0xff;
                            }
                            flagN = 1;
                            cycles += 2;
                            break;
                        case 44:
                            /* OpCode INC L */
                            if (regL < 255) {
                                regL++;
                                flagZ = 0;
                            } else {
                                regL = 0;
                                flagZ = 1;
                            }
                            flagN = 0;
                            cycles++;
                            break;
                        case 45:
                            /* OpCode DEC L */
                            regL = regL - 1 & 0xff;
                            flagZ = regL == 0 ? 1 : 0;
                            flagN = 1;
                            cycles++;
                            break;
                        case 46:
                            /* OpCode LD L,n */
                            regL = mem[pos++] & 0xff;
                            pc++;
                            cycles += 2;
                            break;
                        // Flips all eight bits of A; only N changes.
                        case 47:
                            /* OpCode CPL */
                            regA ^= 0xff;
                            flagN = 1;
                            cycles++;
                            break;
                        // Taken when carry is clear, with the same relative step as JR.
                        case 48:
                            /* OpCode JR NC,n */
                            if (flagC == 0) {
                                int offset = mem[pos] + 1;
                                pos += offset;
                                pc += offset;
                                cycles += 3;
                                break;
                            }
                            cycles += 2;
                            pc++;
                            pos++;
                            break;
                        // The operand is little-endian, low byte first.
                        case 49:
                            /* OpCode LD SP,nn */
                            sp = (mem[pos] & 0xff) + ((mem[pos + 1] & 0xff) << 8);
                            pos += 2;
                            pc += 2;
                            cycles += 3;
                            break;
                        // Stores first, then decrements HL with a borrow from H; 0x0000 wraps to
                        // 0xFFFF.
                        case 50:
                            {
                                /* OpCode LDD (HL),A */
                                int addr = regL + (regH << 8);
                                if (addr >= 38912 && addr < 65280 || addr >= 65392) {
                                    memory[addr] = (byte) regA;
                                } else if (addr >= 32768 && addr < 38912) {
                                    if ((memory[addr] & 0xff) != regA) {
                                        memory[addr] = (byte) regA;
                                        dirty[addr - 32768 >>> 4] = true;
                                    }
                                } else if (addr >= 65280) {
                                    switch (addr) {
                                        case 65280:
                                            {
                                                int select = regA | 0xcf;
                                                int keys = 0;
                                                if ((select & 0x10) == 0) {
                                                    keys |= directionKeys;
                                                }
                                                if ((select & 0x20) == 0) {
                                                    keys |= buttonKeys;
                                                }
                                                memory[65280] = (byte) (keys ^ select);
                                                break;
                                            }
                                        case 65282:
                                            if ((regA & 1) > 0) {
                                                memory[65295] |= 8;
                                                memory[65281] = -1;
                                                break;
                                            }
                                            memory[65281] = 0;
                                            break;
                                        case 65284:
                                        case 65348:
                                            memory[addr] = 0;
                                            break;
                                        case 65350:
                                            {
                                                int source = regA << 8;
                                                if (source >= 16384 && source < 32768) {
                                                    System.arraycopy(dataBuffer, source + bankOffset, memory, 65024, 160);
                                                    break;
                                                }
                                                System.arraycopy(memory, source, memory, 65024, 160);
                                                break;
                                            }
                                        default:
                                            memory[addr] = (byte) regA;
                                            break;
                                    }
                                } else if (addr >= 8192 && addr < 32768) {
                                    if (addr < 16384) {
                                        bank = regA & 0x7f;
                                        if (bankCount > bank) {
                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                        }
                                    } else if (addr >= 24576) {
                                        romBankMode = (regA & 1) == 0 ? 1 : 0;
                                    } else if (romBankMode != 0) {
                                        bank = (bank & 0x1f) + ((regA & 3) << 5);
                                        if (bankCount > bank) {
                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                        }
                                    }
                                }
                                // The decrement uses the value of HL from before the store.
                                if (regL > 0) {
                                    regL--;
                                } else {
                                    regL = 255;
                                    regH = regH - 1 & 0xff;
                                }
                                cycles += 2;
                                break;
                            }
                        // N is cleared and Z is left as it was.
                        case 51:
                            /* OpCode INC SP */
                            sp++;
                            flagN = 0;
                            cycles += 2;
                            break;
                        // The old byte is always read from memory, then the new value goes through
                        // the write map.
                        case 52:
                            {
                                /* OpCode INC (HL) */
                                int addr = regL + (regH << 8);
                                // The byte cast wraps 0xFF to 0, so Z is set exactly when the
                                // value to store is 0; carry is left alone.
                                byte value = (byte) (memory[addr] + 1);
                                flagZ = value == 0 ? 1 : 0;
                                if (addr >= 38912 && addr < 65280 || addr >= 65392) {
                                    memory[addr] = value;
                                } else if (addr >= 32768 && addr < 38912) {
                                    if (memory[addr] != value) {
                                        memory[addr] = value;
                                        dirty[addr - 32768 >>> 4] = true;
                                    }
                                } else if (addr >= 65280) {
                                    switch (addr) {
                                        case 65280:
                                            {
                                                int select = value | 0xcf;
                                                int keys = 0;
                                                if ((select & 0x10) == 0) {
                                                    keys |= directionKeys;
                                                }
                                                if ((select & 0x20) == 0) {
                                                    keys |= buttonKeys;
                                                }
                                                memory[65280] = (byte) (keys ^ select);
                                                break;
                                            }
                                        case 65282:
                                            if ((value & 1) > 0) {
                                                memory[65295] |= 8;
                                                memory[65281] = -1;
                                                break;
                                            }
                                            memory[65281] = 0;
                                            break;
                                        case 65284:
                                        case 65348:
                                            memory[addr] = 0;
                                            break;
                                        case 65350:
                                            {
                                                // value is a signed byte, so it is masked before
                                                // shifting; without the mask a value of 0xC0 would
                                                // give a negative source.
                                                int source = (value & 0xff) << 8;
                                                if (source >= 16384 && source < 32768) {
                                                    System.arraycopy(dataBuffer, source + bankOffset, memory, 65024, 160);
                                                    break;
                                                }
                                                System.arraycopy(memory, source, memory, 65024, 160);
                                                break;
                                            }
                                        default:
                                            memory[addr] = value;
                                            break;
                                    }
                                } else if (addr >= 8192 && addr < 32768) {
                                    if (addr < 16384) {
                                        bank = value & 0x7f;
                                        if (bankCount > bank) {
                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                        }
                                    } else if (addr >= 24576) {
                                        romBankMode = (value & 1) == 0 ? 1 : 0;
                                    } else if (romBankMode != 0) {
                                        bank = (bank & 0x1f) + ((value & 3) << 5);
                                        if (bankCount > bank) {
                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                        }
                                    }
                                }
                                flagN = 0;
                                cycles += 3;
                                break;
                            }
                        case 53:
                            {
                                /* OpCode DEC (HL) */
                                int addr = regL + (regH << 8);
                                // The byte cast wraps 0 to 0xFF; Z is set exactly when the value
                                // to store is 0, and carry is left alone.
                                byte value = (byte) (memory[addr] - 1);
                                flagZ = value == 0 ? 1 : 0;
                                if (addr >= 38912 && addr < 65280 || addr >= 65392) {
                                    memory[addr] = value;
                                } else if (addr >= 32768 && addr < 38912) {
                                    if (memory[addr] != value) {
                                        memory[addr] = value;
                                        dirty[addr - 32768 >>> 4] = true;
                                    }
                                } else if (addr >= 65280) {
                                    switch (addr) {
                                        case 65280:
                                            {
                                                int select = value | 0xcf;
                                                int keys = 0;
                                                if ((select & 0x10) == 0) {
                                                    keys |= directionKeys;
                                                }
                                                if ((select & 0x20) == 0) {
                                                    keys |= buttonKeys;
                                                }
                                                memory[65280] = (byte) (keys ^ select);
                                                break;
                                            }
                                        case 65282:
                                            if ((value & 1) > 0) {
                                                memory[65295] |= 8;
                                                memory[65281] = -1;
                                                break;
                                            }
                                            memory[65281] = 0;
                                            break;
                                        case 65284:
                                        case 65348:
                                            memory[addr] = 0;
                                            break;
                                        case 65350:
                                            {
                                                int source = (value & 0xff) << 8;
                                                if (source >= 16384 && source < 32768) {
                                                    System.arraycopy(dataBuffer, source + bankOffset, memory, 65024, 160);
                                                    break;
                                                }
                                                System.arraycopy(memory, source, memory, 65024, 160);
                                                break;
                                            }
                                        default:
                                            memory[addr] = value;
                                            break;
                                    }
                                } else if (addr >= 8192 && addr < 32768) {
                                    if (addr < 16384) {
                                        bank = value & 0x7f;
                                        if (bankCount > bank) {
                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                        }
                                    } else if (addr >= 24576) {
                                        romBankMode = (value & 1) == 0 ? 1 : 0;
                                    } else if (romBankMode != 0) {
                                        bank = (bank & 0x1f) + ((value & 3) << 5);
                                        if (bankCount > bank) {
                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                        }
                                    }
                                }
                                flagN = 1;
                                cycles += 3;
                                break;
                            }
                        case 54:
                            {
                                /* OpCode LD (HL),n */
                                int addr = regL + (regH << 8);
                                // The immediate is read and both counters step past it before the
                                // store, which uses the address from HL.
                                byte value = mem[pos++];
                                pc++;
                                if (addr >= 38912 && addr < 65280 || addr >= 65392) {
                                    memory[addr] = value;
                                } else if (addr >= 32768 && addr < 38912) {
                                    if (memory[addr] != value) {
                                        memory[addr] = value;
                                        dirty[addr - 32768 >>> 4] = true;
                                    }
                                } else if (addr >= 65280) {
                                    switch (addr) {
                                        case 65280:
                                            {
                                                int select = value | 0xcf;
                                                int keys = 0;
                                                if ((select & 0x10) == 0) {
                                                    keys |= directionKeys;
                                                }
                                                if ((select & 0x20) == 0) {
                                                    keys |= buttonKeys;
                                                }
                                                memory[65280] = (byte) (keys ^ select);
                                                break;
                                            }
                                        case 65282:
                                            if ((value & 1) > 0) {
                                                memory[65295] |= 8;
                                                memory[65281] = -1;
                                                break;
                                            }
                                            memory[65281] = 0;
                                            break;
                                        case 65284:
                                        case 65348:
                                            memory[addr] = 0;
                                            break;
                                        case 65350:
                                            {
                                                int source = (value & 0xff) << 8;
                                                if (source >= 16384 && source < 32768) {
                                                    System.arraycopy(dataBuffer, source + bankOffset, memory, 65024, 160);
                                                    break;
                                                }
                                                System.arraycopy(memory, source, memory, 65024, 160);
                                                break;
                                            }
                                        default:
                                            memory[addr] = value;
                                            break;
                                    }
                                } else if (addr >= 8192 && addr < 32768) {
                                    if (addr < 16384) {
                                        bank = value & 0x7f;
                                        if (bankCount > bank) {
                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                        }
                                    } else if (addr >= 24576) {
                                        romBankMode = (value & 1) == 0 ? 1 : 0;
                                    } else if (romBankMode != 0) {
                                        bank = (bank & 0x1f) + ((value & 3) << 5);
                                        if (bankCount > bank) {
                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                        }
                                    }
                                }
                                cycles += 3;
                                break;
                            }
                        // Sets carry and clears N; Z is left as it was.
                        case 55:
                            /* OpCode SCF */
                            flagC = 1;
                            flagN = 0;
                            cycles++;
                            break;
                        case 56:
                            /* OpCode JR C,n */
                            if (flagC != 0) {
                                int offset = mem[pos] + 1;
                                pos += offset;
                                pc += offset;
                                cycles += 3;
                                break;
                            }
                            cycles += 2;
                            pos++;
                            pc++;
                            break;
                        // sp is split into its low and high bytes and added like a register pair,
                        // with the same carry rules as ADD HL,BC.
                        case 57:
                            /* OpCode ADD HL,SP */
                            regL += sp & 0xff;
                            if (regL >= 256) {
                                regL -= 256;
                                regH += (sp >>> 8) + 1;
                            } else {
                                regH += sp >>> 8;
                            }
                            if (regH >= 256) {
                                flagC = 1;
                                regH -= 256;
                            } else {
                                flagC = 0;
                            }
                            flagN = 0;
                            cycles += 2;
                            break;
                        case 58:
                            {
                                /* OpCode LDD A,(HL) */
                                int addr = regL + (regH << 8);
                                regA = (addr >= 16384 && addr < 32768 ? dataBuffer[bankOffset + addr] : memory[addr]) & 0xff;
                                if (regL > 0) {
                                    regL--;
                                } else {
                                    regL = 255;
                                    regH = regH - 1 & 0xff;
                                }
                                cycles += 2;
                                break;
                            }
                        // N is set and Z is left as it was.
                        case 59:
                            /* OpCode DEC SP */
                            sp--;
                            flagN = 1;
                            cycles += 2;
                            break;
                        case 60:
                            /* OpCode INC A */
                            if (regA < 255) {
                                regA++;
                                flagZ = 0;
                            } else {
                                regA = 0;
                                flagZ = 1;
                            }
                            flagN = 0;
                            cycles++;
                            break;
                        case 61:
                            /* OpCode DEC A */
                            regA = regA - 1 & 0xff;
                            flagZ = regA == 0 ? 1 : 0;
                            flagN = 1;
                            cycles++;
                            break;
                        case 62:
                            /* OpCode LD A,n */
                            regA = mem[pos++] & 0xff;
                            pc++;
                            cycles += 2;
                            break;
                        // Inverts carry; Z is left as it was.
                        case 63:
                            /* OpCode CCF */
                            flagC = flagC == 0 ? 1 : 0;
                            flagN = 0;
                            cycles++;
                            break;
                        // A register loaded into itself only takes time.
                        case 64:
                            /*  OpCode LD B,B  */
                            cycles++;
                            break;
                        case 65:
                            /*  OpCode LD B,C  */
                            regB = regC;
                            cycles++;
                            break;
                        case 66:
                            /*  OpCode LD B,D  */
                            regB = regD;
                            cycles++;
                            break;
                        case 67:
                            /*  OpCode LD B,E  */
                            regB = regE;
                            cycles++;
                            break;
                        case 68:
                            /*  OpCode LD B,H  */
                            regB = regH;
                            cycles++;
                            break;
                        case 69:
                            /*  OpCode LD B,L  */
                            regB = regL;
                            cycles++;
                            break;
                        // Reads through the ROM window for 0x4000-0x7FFF and from memory
                        // elsewhere.
                        case 70:
                            {
                                /*  OpCode LD B,(HL)  */
                                int addr = regL + (regH << 8);
                                regB = (addr >= 16384 && addr < 32768 ? dataBuffer[bankOffset + addr] : memory[addr]) & 0xff;
                                cycles += 2;
                                break;
                            }
                        case 71:
                            /*  OpCode LD B,A */
                            regB = regA;
                            cycles++;
                            break;
                        case 72:
                            /*  OpCode LD C,B  */
                            regC = regB;
                            cycles++;
                            break;
                        case 73:
                            /*  OpCode LD C,C */
                            cycles++;
                            break;
                        case 74:
                            /*  OpCode LD C,D  */
                            regC = regD;
                            cycles++;
                            break;
                        case 75:
                            /*  OpCode LD C,E  */
                            regC = regE;
                            cycles++;
                            break;
                        case 76:
                            /*  OpCode LD C,H  */
                            regC = regH;
                            cycles++;
                            break;
                        case 77:
                            /*  OpCode LD C,L  */
                            regC = regL;
                            cycles++;
                            break;
                        case 78:
                            {
                                /*  OpCode LD C,(HL)  */
                                int addr = regL + (regH << 8);
                                regC = (addr >= 16384 && addr < 32768 ? dataBuffer[bankOffset + addr] : memory[addr]) & 0xff;
                                cycles += 2;
                                break;
                            }
                        case 79:
                            /*  OpCode LD C,A */
                            regC = regA;
                            cycles++;
                            break;
                        case 80:
                            /*  OpCode LD D,B  */
                            regD = regB;
                            cycles++;
                            break;
                        case 81:
                            /*  OpCode LD D,C  */
                            regD = regC;
                            cycles++;
                            break;
                        case 82:
                            /*  OpCode LD D,D  */
                            cycles++;
                            break;
                        case 83:
                            /*  OpCode LD D,E  */
                            regD = regE;
                            cycles++;
                            break;
                        case 84:
                            /*  OpCode LD D,H  */
                            regD = regH;
                            cycles++;
                            break;
                        case 85:
                            /*  OpCode LD D,L  */
                            regD = regL;
                            cycles++;
                            break;
                        case 86:
                            {
                                /*  OpCode LD D,(HL)  */
                                int addr = regL + (regH << 8);
                                regD = (addr >= 16384 && addr < 32768 ? dataBuffer[bankOffset + addr] : memory[addr]) & 0xff;
                                cycles += 2;
                                break;
                            }
                        case 87:
                            /*  OpCode LD D,A */
                            regD = regA;
                            cycles++;
                            break;
                        case 88:
                            /*  OpCode LD E,B  */
                            regE = regB;
                            cycles++;
                            break;
                        case 89:
                            /*  OpCode LD E,C */
                            regE = regC;
                            cycles++;
                            break;
                        case 90:
                            /*  OpCode LD E,D  */
                            regE = regD;
                            cycles++;
                            break;
                        case 91:
                            /*  OpCode LD E,E */
                            cycles++;
                            break;
                        case 92:
                            /*  OpCode LD E,H  */
                            regE = regH;
                            cycles++;
                            break;
                        case 93:
                            /*  OpCode LD E,L  */
                            regE = regL;
                            cycles++;
                            break;
                        case 94:
                            {
                                /*  OpCode LD E,(HL)  */
                                int addr = regL + (regH << 8);
                                regE = (addr >= 16384 && addr < 32768 ? dataBuffer[bankOffset + addr] : memory[addr]) & 0xff;
                                cycles += 2;
                                break;
                            }
                        case 95:
                            /*  OpCode LD E,A */
                            regE = regA;
                            cycles++;
                            break;
                        case 96:
                            /*  OpCode LD H,B */
                            regH = regB;
                            cycles++;
                            break;
                        case 97:
                            /*  OpCode LD H,C */
                            regH = regC;
                            cycles++;
                            break;
                        case 98:
                            /*  OpCode LD H,D */
                            regH = regD;
                            cycles++;
                            break;
                        case 99:
                            /*  OpCode LD H,E  */
                            regH = regE;
                            cycles++;
                            break;
                        case 100:
                            /*  OpCode LD H,H */
                            cycles++;
                            break;
                        case 101:
                            /*  OpCode LD H,L  */
                            regH = regL;
                            cycles++;
                            break;
                        case 102:
                            {
                                /*  OpCode LD H,(HL) */
                                int addr = regL + (regH << 8);
                                regH = (addr >= 16384 && addr < 32768 ? dataBuffer[bankOffset + addr] : memory[addr]) & 0xff;
                                cycles += 2;
                                break;
                            }
                        case 103:
                            /*  OpCode LD H,A */
                            regH = regA;
                            cycles++;
                            break;
                        case 104:
                            /*  OpCode LD L,B */
                            regL = regB;
                            cycles++;
                            break;
                        case 105:
                            /*  OpCode LD L,C */
                            regL = regC;
                            cycles++;
                            break;
                        case 106:
                            /*  OpCode LD L,D  */
                            regL = regD;
                            cycles++;
                            break;
                        case 107:
                            /*  OpCode LD L,E */
                            regL = regE;
                            cycles++;
                            break;
                        case 108:
                            /*  OpCode LD L,H */
                            regL = regH;
                            cycles++;
                            break;
                        case 109:
                            /*  OpCode LD L,L  */
                            cycles++;
                            break;
                        case 110:
                            {
                                /*  OpCode LD L,(HL)  */
                                int addr = regL + (regH << 8);
                                regL = (addr >= 16384 && addr < 32768 ? dataBuffer[bankOffset + addr] : memory[addr]) & 0xff;
                                cycles += 2;
                                break;
                            }
                        case 111:
                            /*  OpCode LD L,A */
                            regL = regA;
                            cycles++;
                            break;
                        // Same write map with B as the value; HL only supplies the address.
                        case 112:
                            {
                                /*  OpCode LD (HL),B */
                                int addr = regL + (regH << 8);
                                if (addr >= 38912 && addr < 65280 || addr >= 65392) {
                                    memory[addr] = (byte) regB;
                                } else if (addr >= 32768 && addr < 38912) {
                                    if ((memory[addr] & 0xff) != regB) {
                                        memory[addr] = (byte) regB;
                                        dirty[addr - 32768 >>> 4] = true;
                                    }
                                } else if (addr >= 65280) {
                                    switch (addr) {
                                        case 65280:
                                            {
                                                int select = regB | 0xcf;
                                                int keys = 0;
                                                if ((select & 0x10) == 0) {
                                                    keys |= directionKeys;
                                                }
                                                if ((select & 0x20) == 0) {
                                                    keys |= buttonKeys;
                                                }
                                                memory[65280] = (byte) (keys ^ select);
                                                break;
                                            }
                                        case 65282:
                                            if ((regB & 1) > 0) {
                                                memory[65295] |= 8;
                                                memory[65281] = -1;
                                                break;
                                            }
                                            memory[65281] = 0;
                                            break;
                                        case 65284:
                                        case 65348:
                                            memory[addr] = 0;
                                            break;
                                        case 65350:
                                            {
                                                int source = regB << 8;
                                                if (source >= 16384 && source < 32768) {
                                                    System.arraycopy(dataBuffer, source + bankOffset, memory, 65024, 160);
                                                    break;
                                                }
                                                System.arraycopy(memory, source, memory, 65024, 160);
                                                break;
                                            }
                                        default:
                                            memory[addr] = (byte) regB;
                                            break;
                                    }
                                } else if (addr >= 8192 && addr < 32768) {
                                    if (addr < 16384) {
                                        bank = regB & 0x7f;
                                        if (bankCount > bank) {
                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                        }
                                    } else if (addr >= 24576) {
                                        romBankMode = (regB & 1) == 0 ? 1 : 0;
                                    } else if (romBankMode != 0) {
                                        bank = (bank & 0x1f) + ((regB & 3) << 5);
                                        if (bankCount > bank) {
                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                        }
                                    }
                                }
                                cycles += 2;
                                break;
                            }
                        case 113:
                            {
                                /*  OpCode LD (HL),C  */
                                int addr = regL + (regH << 8);
                                if (addr >= 38912 && addr < 65280 || addr >= 65392) {
                                    memory[addr] = (byte) regC;
                                } else if (addr >= 32768 && addr < 38912) {
                                    if ((memory[addr] & 0xff) != regC) {
                                        memory[addr] = (byte) regC;
                                        dirty[addr - 32768 >>> 4] = true;
                                    }
                                } else if (addr >= 65280) {
                                    switch (addr) {
                                        case 65280:
                                            {
                                                int select = regC | 0xcf;
                                                int keys = 0;
                                                if ((select & 0x10) == 0) {
                                                    keys |= directionKeys;
                                                }
                                                if ((select & 0x20) == 0) {
                                                    keys |= buttonKeys;
                                                }
                                                memory[65280] = (byte) (keys ^ select);
                                                break;
                                            }
                                        case 65282:
                                            if ((regC & 1) > 0) {
                                                memory[65295] |= 8;
                                                memory[65281] = -1;
                                                break;
                                            }
                                            memory[65281] = 0;
                                            break;
                                        case 65284:
                                        case 65348:
                                            memory[addr] = 0;
                                            break;
                                        case 65350:
                                            {
                                                int source = regC << 8;
                                                if (source >= 16384 && source < 32768) {
                                                    System.arraycopy(dataBuffer, source + bankOffset, memory, 65024, 160);
                                                    break;
                                                }
                                                System.arraycopy(memory, source, memory, 65024, 160);
                                                break;
                                            }
                                        default:
                                            memory[addr] = (byte) regC;
                                            break;
                                    }
                                } else if (addr >= 8192 && addr < 32768) {
                                    if (addr < 16384) {
                                        bank = regC & 0x7f;
                                        if (bankCount > bank) {
                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                        }
                                    } else if (addr >= 24576) {
                                        romBankMode = (regC & 1) == 0 ? 1 : 0;
                                    } else if (romBankMode != 0) {
                                        bank = (bank & 0x1f) + ((regC & 3) << 5);
                                        if (bankCount > bank) {
                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                        }
                                    }
                                }
                                cycles += 2;
                                break;
                            }
                        case 114:
                            {
                                /*  OpCode LD (HL),D */
                                int addr = regL + (regH << 8);
                                if (addr >= 38912 && addr < 65280 || addr >= 65392) {
                                    memory[addr] = (byte) regD;
                                } else if (addr >= 32768 && addr < 38912) {
                                    if ((memory[addr] & 0xff) != regD) {
                                        memory[addr] = (byte) regD;
                                        dirty[addr - 32768 >>> 4] = true;
                                    }
                                } else if (addr >= 65280) {
                                    switch (addr) {
                                        case 65280:
                                            {
                                                int select = regD | 0xcf;
                                                int keys = 0;
                                                if ((select & 0x10) == 0) {
                                                    keys |= directionKeys;
                                                }
                                                if ((select & 0x20) == 0) {
                                                    keys |= buttonKeys;
                                                }
                                                memory[65280] = (byte) (keys ^ select);
                                                break;
                                            }
                                        case 65282:
                                            if ((regD & 1) > 0) {
                                                memory[65295] |= 8;
                                                memory[65281] = -1;
                                                break;
                                            }
                                            memory[65281] = 0;
                                            break;
                                        case 65284:
                                        case 65348:
                                            memory[addr] = 0;
                                            break;
                                        case 65350:
                                            {
                                                int source = regD << 8;
                                                if (source >= 16384 && source < 32768) {
                                                    System.arraycopy(dataBuffer, source + bankOffset, memory, 65024, 160);
                                                    break;
                                                }
                                                System.arraycopy(memory, source, memory, 65024, 160);
                                                break;
                                            }
                                        default:
                                            memory[addr] = (byte) regD;
                                            break;
                                    }
                                } else if (addr >= 8192 && addr < 32768) {
                                    if (addr < 16384) {
                                        bank = regD & 0x7f;
                                        if (bankCount > bank) {
                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                        }
                                    } else if (addr >= 24576) {
                                        romBankMode = (regD & 1) == 0 ? 1 : 0;
                                    } else if (romBankMode != 0) {
                                        bank = (bank & 0x1f) + ((regD & 3) << 5);
                                        if (bankCount > bank) {
                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                        }
                                    }
                                }
                                cycles += 2;
                                break;
                            }
                        case 115:
                            {
                                /*  OpCode LD (HL),E */
                                int addr = regL + (regH << 8);
                                if (addr >= 38912 && addr < 65280 || addr >= 65392) {
                                    memory[addr] = (byte) regE;
                                } else if (addr >= 32768 && addr < 38912) {
                                    if ((memory[addr] & 0xff) != regE) {
                                        memory[addr] = (byte) regE;
                                        dirty[addr - 32768 >>> 4] = true;
                                    }
                                } else if (addr >= 65280) {
                                    switch (addr) {
                                        case 65280:
                                            {
                                                int select = regE | 0xcf;
                                                int keys = 0;
                                                if ((select & 0x10) == 0) {
                                                    keys |= directionKeys;
                                                }
                                                if ((select & 0x20) == 0) {
                                                    keys |= buttonKeys;
                                                }
                                                memory[65280] = (byte) (keys ^ select);
                                                break;
                                            }
                                        case 65282:
                                            if ((regE & 1) > 0) {
                                                memory[65295] |= 8;
                                                memory[65281] = -1;
                                                break;
                                            }
                                            memory[65281] = 0;
                                            break;
                                        case 65284:
                                        case 65348:
                                            memory[addr] = 0;
                                            break;
                                        case 65350:
                                            {
                                                int source = regE << 8;
                                                if (source >= 16384 && source < 32768) {
                                                    System.arraycopy(dataBuffer, source + bankOffset, memory, 65024, 160);
                                                    break;
                                                }
                                                System.arraycopy(memory, source, memory, 65024, 160);
                                                break;
                                            }
                                        default:
                                            memory[addr] = (byte) regE;
                                            break;
                                    }
                                } else if (addr >= 8192 && addr < 32768) {
                                    if (addr < 16384) {
                                        bank = regE & 0x7f;
                                        if (bankCount > bank) {
                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                        }
                                    } else if (addr >= 24576) {
                                        romBankMode = (regE & 1) == 0 ? 1 : 0;
                                    } else if (romBankMode != 0) {
                                        bank = (bank & 0x1f) + ((regE & 3) << 5);
                                        if (bankCount > bank) {
                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                        }
                                    }
                                }
                                cycles += 2;
                                break;
                            }
                        case 116:
                            {
                                /*  OpCode LD (HL),H  */
                                int addr = regL + (regH << 8);
                                if (addr >= 38912 && addr < 65280 || addr >= 65392) {
                                    memory[addr] = (byte) regH;
                                } else if (addr >= 32768 && addr < 38912) {
                                    if ((memory[addr] & 0xff) != regH) {
                                        memory[addr] = (byte) regH;
                                        dirty[addr - 32768 >>> 4] = true;
                                    }
                                } else if (addr >= 65280) {
                                    switch (addr) {
                                        case 65280:
                                            {
                                                int select = regH | 0xcf;
                                                int keys = 0;
                                                if ((select & 0x10) == 0) {
                                                    keys |= directionKeys;
                                                }
                                                if ((select & 0x20) == 0) {
                                                    keys |= buttonKeys;
                                                }
                                                memory[65280] = (byte) (keys ^ select);
                                                break;
                                            }
                                        case 65282:
                                            if ((regH & 1) > 0) {
                                                memory[65295] |= 8;
                                                memory[65281] = -1;
                                                break;
                                            }
                                            memory[65281] = 0;
                                            break;
                                        case 65284:
                                        case 65348:
                                            memory[addr] = 0;
                                            break;
                                        case 65350:
                                            {
                                                int source = regH << 8;
                                                if (source >= 16384 && source < 32768) {
                                                    System.arraycopy(dataBuffer, source + bankOffset, memory, 65024, 160);
                                                    break;
                                                }
                                                System.arraycopy(memory, source, memory, 65024, 160);
                                                break;
                                            }
                                        default:
                                            memory[addr] = (byte) regH;
                                            break;
                                    }
                                } else if (addr >= 8192 && addr < 32768) {
                                    if (addr < 16384) {
                                        bank = regH & 0x7f;
                                        if (bankCount > bank) {
                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                        }
                                    } else if (addr >= 24576) {
                                        romBankMode = (regH & 1) == 0 ? 1 : 0;
                                    } else if (romBankMode != 0) {
                                        bank = (bank & 0x1f) + ((regH & 3) << 5);
                                        if (bankCount > bank) {
                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                        }
                                    }
                                }
                                cycles += 2;
                                break;
                            }
                        case 117:
                            {
                                /*  OpCode LD (HL),L */
                                int addr = regL + (regH << 8);
                                if (addr >= 38912 && addr < 65280 || addr >= 65392) {
                                    memory[addr] = (byte) regL;
                                } else if (addr >= 32768 && addr < 38912) {
                                    if ((memory[addr] & 0xff) != regL) {
                                        memory[addr] = (byte) regL;
                                        dirty[addr - 32768 >>> 4] = true;
                                    }
                                } else if (addr >= 65280) {
                                    switch (addr) {
                                        case 65280:
                                            {
                                                int select = regL | 0xcf;
                                                int keys = 0;
                                                if ((select & 0x10) == 0) {
                                                    keys |= directionKeys;
                                                }
                                                if ((select & 0x20) == 0) {
                                                    keys |= buttonKeys;
                                                }
                                                memory[65280] = (byte) (keys ^ select);
                                                break;
                                            }
                                        case 65282:
                                            if ((regL & 1) > 0) {
                                                memory[65295] |= 8;
                                                memory[65281] = -1;
                                                break;
                                            }
                                            memory[65281] = 0;
                                            break;
                                        case 65284:
                                        case 65348:
                                            memory[addr] = 0;
                                            break;
                                        case 65350:
                                            {
                                                int source = regL << 8;
                                                if (source >= 16384 && source < 32768) {
                                                    System.arraycopy(dataBuffer, source + bankOffset, memory, 65024, 160);
                                                    break;
                                                }
                                                System.arraycopy(memory, source, memory, 65024, 160);
                                                break;
                                            }
                                        default:
                                            memory[addr] = (byte) regL;
                                            break;
                                    }
                                } else if (addr >= 8192 && addr < 32768) {
                                    if (addr < 16384) {
                                        bank = regL & 0x7f;
                                        if (bankCount > bank) {
                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                        }
                                    } else if (addr >= 24576) {
                                        romBankMode = (regL & 1) == 0 ? 1 : 0;
                                    } else if (romBankMode != 0) {
                                        bank = (bank & 0x1f) + ((regL & 3) << 5);
                                        if (bankCount > bank) {
                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                        }
                                    }
                                }
                                cycles += 2;
                                break;
                            }
                        // pc and pos are stepped back so the same opcode is fetched again until an
                        // interrupt is taken; the dispatch code then steps them forward past it.
                        // ime is forced on, and cycles jump to the end of the current slice, or to
                        // 114 in vertical blank, so waiting costs one pass per slice.
                        case 118:
                            /* OpCode HALT */
                            ime = 1;
                            halted = 1;
                            pc--;
                            pos--;
                            if (inVBlank != 0) {
                                cycles = 114;
                                break;
                            }
                            cycles = cycleLimit;
                            break;
                        // Same write map as the other stores, with A as the value and the address
                        // from HL.
                        case 119:
                            {
                                /*  OpCode LD (HL),A */
                                int addr = regL + (regH << 8);
                                if (addr >= 38912 && addr < 65280 || addr >= 65392) {
                                    memory[addr] = (byte) regA;
                                } else if (addr >= 32768 && addr < 38912) {
                                    if ((memory[addr] & 0xff) != regA) {
                                        memory[addr] = (byte) regA;
                                        dirty[addr - 32768 >>> 4] = true;
                                    }
                                } else if (addr >= 65280) {
                                    switch (addr) {
                                        case 65280:
                                            {
                                                int select = regA | 0xcf;
                                                int keys = 0;
                                                if ((select & 0x10) == 0) {
                                                    keys |= directionKeys;
                                                }
                                                if ((select & 0x20) == 0) {
                                                    keys |= buttonKeys;
                                                }
                                                memory[65280] = (byte) (keys ^ select);
                                                break;
                                            }
                                        case 65282:
                                            if ((regA & 1) > 0) {
                                                memory[65295] |= 8;
                                                memory[65281] = -1;
                                                break;
                                            }
                                            memory[65281] = 0;
                                            break;
                                        case 65284:
                                        case 65348:
                                            memory[addr] = 0;
                                            break;
                                        case 65350:
                                            {
                                                int source = regA << 8;
                                                if (source >= 16384 && source < 32768) {
                                                    System.arraycopy(dataBuffer, source + bankOffset, memory, 65024, 160);
                                                    break;
                                                }
                                                System.arraycopy(memory, source, memory, 65024, 160);
                                                break;
                                            }
                                        default:
                                            memory[addr] = (byte) regA;
                                            break;
                                    }
                                } else if (addr >= 8192 && addr < 32768) {
                                    if (addr < 16384) {
                                        bank = regA & 0x7f;
                                        if (bankCount > bank) {
                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                        }
                                    } else if (addr >= 24576) {
                                        romBankMode = (regA & 1) == 0 ? 1 : 0;
                                    } else if (romBankMode != 0) {
                                        bank = (bank & 0x1f) + ((regA & 3) << 5);
                                        if (bankCount > bank) {
                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                        }
                                    }
                                }
                                cycles += 2;
                                break;
                            }
                        case 120:
                            /*  OpCode LD A,B        */
                            regA = regB;
                            cycles++;
                            break;
                        case 121:
                            /*  OpCode LD A,C        */
                            regA = regC;
                            cycles++;
                            break;
                        case 122:
                            /*  OpCode LD A,D */
                            regA = regD;
                            cycles++;
                            break;
                        case 123:
                            /*  OpCode LD A,E */
                            regA = regE;
                            cycles++;
                            break;
                        case 124:
                            /*  OpCode LD A,H */
                            regA = regH;
                            cycles++;
                            break;
                        case 125:
                            /*  OpCode LD A,L */
                            regA = regL;
                            cycles++;
                            break;
                        case 126:
                            {
                                /*  OpCode LD A,(HL) */
                                int addr = regL + (regH << 8);
                                regA = (addr >= 16384 && addr < 32768 ? dataBuffer[bankOffset + addr] : memory[addr]) & 0xff;
                                cycles += 2;
                                break;
                            }
                        case 127:
                            /*  OpCode LD A,A     */
                            cycles++;
                            break;
                        default:
                            break;
                    }
                } else {
                    // Labelled so the prefixed-opcode code nested inside can leave the whole
                    // dispatch with break dispatch.
                    dispatch: switch (opcode) {
                        // The sum is built in an int, so a result of 256 or more means carry, and
                        // 256 is removed. Example: 0xF0 + 0x20 gives 0x10 with carry set. Z
                        // follows the wrapped result.
                        case -128:
                            /* OpCode ADD A,B */
                            regA += regB;
                            if (regA >= 256) {
                                flagC = 1;
                                regA -= 256;
                            } else {
                                flagC = 0;
                            }
                            flagZ = regA == 0 ? 1 : 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -127:
                            /* OpCode ADD A,C */
                            regA += regC;
                            if (regA >= 256) {
                                flagC = 1;
                                regA -= 256;
                            } else {
                                flagC = 0;
                            }
                            flagZ = regA == 0 ? 1 : 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -126:
                            /* OpCode ADD A,D */
                            regA += regD;
                            if (regA >= 256) {
                                flagC = 1;
                                regA -= 256;
                            } else {
                                flagC = 0;
                            }
                            flagZ = regA == 0 ? 1 : 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -125:
                            /* OpCode ADD A,E */
                            regA += regE;
                            if (regA >= 256) {
                                flagC = 1;
                                regA -= 256;
                            } else {
                                flagC = 0;
                            }
                            flagZ = regA == 0 ? 1 : 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -124:
                            /* OpCode ADD A,H */
                            regA += regH;
                            if (regA >= 256) {
                                flagC = 1;
                                regA -= 256;
                            } else {
                                flagC = 0;
                            }
                            flagZ = regA == 0 ? 1 : 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -123:
                            /* OpCode ADD A,L */
                            regA += regL;
                            if (regA >= 256) {
                                flagC = 1;
                                regA -= 256;
                            } else {
                                flagC = 0;
                            }
                            flagZ = regA == 0 ? 1 : 0;
                            flagN = 0;
                            cycles++;
                            break;
                        // Reads through the ROM window for 0x4000-0x7FFF, then adds as ADD A,B
                        // does.
                        case -122:
                            {
                                /* OpCode ADD A,(HL) */
                                int addr = regL + (regH << 8);
                                regA += (addr >= 16384 && addr < 32768 ? dataBuffer[bankOffset + addr] : memory[addr]) & 0xff;
                                if (regA >= 256) {
                                    flagC = 1;
                                    regA -= 256;
                                } else {
                                    flagC = 0;
                                }
                                flagZ = regA == 0 ? 1 : 0;
                                flagN = 0;
                                cycles += 2;
                                break;
                            }
                        case -121:
                            /* OpCode ADD A,A */
                            regA += regA;
                            if (regA >= 256) {
                                flagC = 1;
                                regA -= 256;
                            } else {
                                flagC = 0;
                            }
                            flagZ = regA == 0 ? 1 : 0;
                            flagN = 0;
                            cycles++;
                            break;
                        // Adds the old carry as well, and the new carry comes from the full sum.
                        // Example: 0xFF + 0x00 with carry in gives 0 with Z and carry set.
                        case -120:
                            /* OpCode ADC A,B */
                            regA += regB + (flagC != 0 ? 1 : 0);
                            if (regA >= 256) {
                                flagC = 1;
                                regA -= 256;
                            } else {
                                flagC = 0;
                            }
                            flagZ = regA == 0 ? 1 : 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -119:
                            /* OpCode ADC A,C */
                            regA += regC + (flagC != 0 ? 1 : 0);
                            if (regA >= 256) {
                                flagC = 1;
                                regA -= 256;
                            } else {
                                flagC = 0;
                            }
                            flagZ = regA == 0 ? 1 : 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -118:
                            /* OpCode ADC A,D */
                            regA += regD + (flagC != 0 ? 1 : 0);
                            if (regA >= 256) {
                                flagC = 1;
                                regA -= 256;
                            } else {
                                flagC = 0;
                            }
                            flagZ = regA == 0 ? 1 : 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -117:
                            /* OpCode ADC A,E */
                            regA += regE + (flagC != 0 ? 1 : 0);
                            if (regA >= 256) {
                                flagC = 1;
                                regA -= 256;
                            } else {
                                flagC = 0;
                            }
                            flagZ = regA == 0 ? 1 : 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -116:
                            /* OpCode ADC A,H */
                            regA += regH + (flagC != 0 ? 1 : 0);
                            if (regA >= 256) {
                                flagC = 1;
                                regA -= 256;
                            } else {
                                flagC = 0;
                            }
                            flagZ = regA == 0 ? 1 : 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -115:
                            /* OpCode ADC A,L */
                            regA += regL + (flagC != 0 ? 1 : 0);
                            if (regA >= 256) {
                                flagC = 1;
                                regA -= 256;
                            } else {
                                flagC = 0;
                            }
                            flagZ = regA == 0 ? 1 : 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -114:
                            {
                                /* OpCode ADC A,(HL)  */
                                int addr = regL + (regH << 8);
                                regA += ((addr >= 16384 && addr < 32768 ? dataBuffer[bankOffset + addr] : memory[addr]) & 0xff)
                                        + (flagC != 0 ? 1 : 0);
                                if (regA >= 256) {
                                    flagC = 1;
                                    regA -= 256;
                                } else {
                                    flagC = 0;
                                }
                                flagZ = regA == 0 ? 1 : 0;
                                flagN = 0;
                                cycles += 2;
                                break;
                            }
                        case -113:
                            /* OpCode ADC A,A */
                            regA += regA + (flagC != 0 ? 1 : 0);
                            if (regA >= 256) {
                                flagC = 1;
                                regA -= 256;
                            } else {
                                flagC = 0;
                            }
                            flagZ = regA == 0 ? 1 : 0;
                            flagN = 0;
                            cycles++;
                            break;
                        // A negative difference means a borrow: carry is set and 256 added. Z can
                        // only be set without a borrow, since the wrapped value then lies between
                        // 1 and 255.
                        case -112:
                            /* OpCode SUB B */
                            regA -= regB;
                            if (regA < 0) {
                                flagC = 1;
                                flagZ = 0;
                                regA += 256;
                            } else {
                                flagC = 0;
                                flagZ = regA == 0 ? 1 : 0;
                            }
                            flagN = 1;
                            cycles++;
                            break;
                        case -111:
                            /* OpCode SUB C */
                            regA -= regC;
                            if (regA < 0) {
                                flagC = 1;
                                flagZ = 0;
                                regA += 256;
                            } else {
                                flagC = 0;
                                flagZ = regA == 0 ? 1 : 0;
                            }
                            flagN = 1;
                            cycles++;
                            break;
                        case -110:
                            /* OpCode SUB D */
                            regA -= regD;
                            if (regA < 0) {
                                flagC = 1;
                                flagZ = 0;
                                regA += 256;
                            } else {
                                flagC = 0;
                                flagZ = regA == 0 ? 1 : 0;
                            }
                            flagN = 1;
                            cycles++;
                            break;
                        case -109:
                            /* OpCode SUB E */
                            regA -= regE;
                            if (regA < 0) {
                                flagC = 1;
                                flagZ = 0;
                                regA += 256;
                            } else {
                                flagC = 0;
                                flagZ = regA == 0 ? 1 : 0;
                            }
                            flagN = 1;
                            cycles++;
                            break;
                        case -108:
                            /* OpCode SUB H */
                            regA -= regH;
                            if (regA < 0) {
                                flagC = 1;
                                flagZ = 0;
                                regA += 256;
                            } else {
                                flagC = 0;
                                flagZ = regA == 0 ? 1 : 0;
                            }
                            flagN = 1;
                            cycles++;
                            break;
                        case -107:
                            /* OpCode SUB L */
                            regA -= regL;
                            if (regA < 0) {
                                flagC = 1;
                                flagZ = 0;
                                regA += 256;
                            } else {
                                flagC = 0;
                                flagZ = regA == 0 ? 1 : 0;
                            }
                            flagN = 1;
                            cycles++;
                            break;
                        case -106:
                            {
                                /* OpCode SUB (HL) */
                                int addr = regL + (regH << 8);
                                regA -= (addr >= 16384 && addr < 32768 ? dataBuffer[bankOffset + addr] : memory[addr]) & 0xff;
                                if (regA < 0) {
                                    flagC = 1;
                                    flagZ = 0;
                                    regA += 256;
                                } else {
                                    flagC = 0;
                                    flagZ = regA == 0 ? 1 : 0;
                                }
                                flagN = 1;
                                cycles += 2;
                                break;
                            }
                        // Always gives 0 with Z set and carry clear.
                        case -105:
                            /* OpCode SUB A */
                            regA = 0;
                            flagC = 0;
                            flagZ = 1;
                            flagN = 1;
                            cycles++;
                            break;
                        // Subtracts the operand and the old carry together. Example: A 0x00 and B
                        // 0x00 with carry set give 0xFF with carry set.
                        case -104:
                            /* OpCode SBC A,B */
                            regA -= regB + (flagC != 0 ? 1 : 0);
                            if (regA < 0) {
                                flagC = 1;
                                regA += 256;
                            } else {
                                flagC = 0;
                            }
                            flagZ = regA == 0 ? 1 : 0;
                            flagN = 1;
                            cycles++;
                            break;
                        case -103:
                            /* OpCode SBC A,C */
                            regA -= regC + (flagC != 0 ? 1 : 0);
                            if (regA < 0) {
                                flagC = 1;
                                regA += 256;
                            } else {
                                flagC = 0;
                            }
                            flagZ = regA == 0 ? 1 : 0;
                            flagN = 1;
                            cycles++;
                            break;
                        case -102:
                            /* OpCode SBC A,D */
                            regA -= regD + (flagC != 0 ? 1 : 0);
                            if (regA < 0) {
                                flagC = 1;
                                regA += 256;
                            } else {
                                flagC = 0;
                            }
                            flagZ = regA == 0 ? 1 : 0;
                            flagN = 1;
                            cycles++;
                            break;
                        case -101:
                            /* OpCode SBC A,E */
                            regA -= regE + (flagC != 0 ? 1 : 0);
                            if (regA < 0) {
                                flagC = 1;
                                regA += 256;
                            } else {
                                flagC = 0;
                            }
                            flagZ = regA == 0 ? 1 : 0;
                            flagN = 1;
                            cycles++;
                            break;
                        case -100:
                            /* OpCode SBC A,H */
                            regA -= regH + (flagC != 0 ? 1 : 0);
                            if (regA < 0) {
                                flagC = 1;
                                regA += 256;
                            } else {
                                flagC = 0;
                            }
                            flagZ = regA == 0 ? 1 : 0;
                            flagN = 1;
                            cycles++;
                            break;
                        case -99:
                            /* OpCode SBC A,L */
                            regA -= regL + (flagC != 0 ? 1 : 0);
                            if (regA < 0) {
                                flagC = 1;
                                regA += 256;
                            } else {
                                flagC = 0;
                            }
                            flagZ = regA == 0 ? 1 : 0;
                            flagN = 1;
                            cycles++;
                            break;
                        case -98:
                            {
                                /* OpCode SBC A,(HL) */
                                int addr = regL + (regH << 8);
                                regA -= ((addr >= 16384 && addr < 32768 ? dataBuffer[bankOffset + addr] : memory[addr]) & 0xff)
                                        + (flagC != 0 ? 1 : 0);
                                if (regA < 0) {
                                    flagC = 1;
                                    regA += 256;
                                } else {
                                    flagC = 0;
                                }
                                flagZ = regA == 0 ? 1 : 0;
                                flagN = 1;
                                cycles += 2;
                                break;
                            }
                        // The result depends only on carry: 0xFF with carry set, 0 without; carry
                        // itself stays.
                        case -97:
                            /* OpCode SBC A,A */
                            if (flagC != 0) {
                                regA = 255;
                                flagZ = 0;
                            } else {
                                regA = 0;
                                flagZ = 1;
                            }
                            flagN = 1;
                            cycles++;
                            break;
                        // AND, XOR and OR all clear carry and N and set Z from the result.
                        case -96:
                            /* OpCode AND B */
                            regA &= regB;
                            flagZ = regA == 0 ? 1 : 0;
                            flagC = 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -95:
                            /* OpCode AND C */
                            regA &= regC;
                            flagZ = regA == 0 ? 1 : 0;
                            flagC = 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -94:
                            /* OpCode AND D */
                            regA &= regD;
                            flagZ = regA == 0 ? 1 : 0;
                            flagC = 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -93:
                            /* OpCode AND E */
                            regA &= regE;
                            flagZ = regA == 0 ? 1 : 0;
                            flagC = 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -92:
                            /* OpCode AND H */
                            regA &= regH;
                            flagZ = regA == 0 ? 1 : 0;
                            flagC = 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -91:
                            /* OpCode AND L */
                            regA &= regL;
                            flagZ = regA == 0 ? 1 : 0;
                            flagC = 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -90:
                            {
                                /* OpCode AND (HL) */
                                int addr = regL + (regH << 8);
                                regA &= (addr >= 16384 && addr < 32768 ? dataBuffer[bankOffset + addr] : memory[addr]) & 0xff;
                                flagZ = regA == 0 ? 1 : 0;
                                flagC = 0;
                                flagN = 0;
                                cycles += 2;
                                break;
                            }
                        // A is unchanged; only the flags are set from it.
                        case -89:
                            /* OpCode AND A */
                            flagZ = regA == 0 ? 1 : 0;
                            flagC = 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -88:
                            /* OpCode XOR B  */
                            regA ^= regB;
                            flagZ = regA == 0 ? 1 : 0;
                            flagC = 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -87:
                            /* OpCode XOR C */
                            regA ^= regC;
                            flagZ = regA == 0 ? 1 : 0;
                            flagC = 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -86:
                            /* OpCode XOR D  */
                            regA ^= regD;
                            flagZ = regA == 0 ? 1 : 0;
                            flagC = 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -85:
                            /* OpCode XOR E */
                            regA ^= regE;
                            flagZ = regA == 0 ? 1 : 0;
                            flagC = 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -84:
                            /* OpCode XOR H */
                            regA ^= regH;
                            flagZ = regA == 0 ? 1 : 0;
                            flagC = 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -83:
                            /* OpCode XOR L */
                            regA ^= regL;
                            flagZ = regA == 0 ? 1 : 0;
                            flagC = 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -82:
                            {
                                /* OpCode XOR (HL) */
                                int addr = regL + (regH << 8);
                                regA ^= (addr >= 16384 && addr < 32768 ? dataBuffer[bankOffset + addr] : memory[addr]) & 0xff;
                                flagZ = regA == 0 ? 1 : 0;
                                flagC = 0;
                                flagN = 0;
                                cycles += 2;
                                break;
                            }
                        // Clears A without reading it.
                        case -81:
                            /* OpCode XOR A */
                            regA = 0;
                            flagZ = 1;
                            flagC = 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -80:
                            /* OpCode OR B */
                            regA |= regB;
                            flagZ = regA == 0 ? 1 : 0;
                            flagC = 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -79:
                            /* OpCode OR C */
                            regA |= regC;
                            flagZ = regA == 0 ? 1 : 0;
                            flagC = 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -78:
                            /* OpCode OR D */
                            regA |= regD;
                            flagZ = regA == 0 ? 1 : 0;
                            flagC = 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -77:
                            /* OpCode OR E */
                            regA |= regE;
                            flagZ = regA == 0 ? 1 : 0;
                            flagC = 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -76:
                            /* OpCode OR H */
                            regA |= regH;
                            flagZ = regA == 0 ? 1 : 0;
                            flagC = 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -75:
                            /* OpCode OR L */
                            regA |= regL;
                            flagZ = regA == 0 ? 1 : 0;
                            flagC = 0;
                            flagN = 0;
                            cycles++;
                            break;
                        case -74:
                            {
                                /* OpCode OR (HL) */
                                int addr = regL + (regH << 8);
                                regA |= (addr >= 16384 && addr < 32768 ? dataBuffer[bankOffset + addr] : memory[addr]) & 0xff;
                                flagZ = regA == 0 ? 1 : 0;
                                flagC = 0;
                                flagN = 0;
                                cycles += 2;
                                break;
                            }
                        case -73:
                            /* OpCode OR A */
                            flagZ = regA == 0 ? 1 : 0;
                            flagC = 0;
                            flagN = 0;
                            cycles++;
                            break;
                        // Compares as unsigned bytes without storing: Z when equal, carry when A
                        // is smaller.
                        case -72:
                            /* OpCode CP B  */
                            flagZ = regA == regB ? 1 : 0;
                            flagC = regA < regB ? 1 : 0;
                            flagN = 1;
                            cycles++;
                            break;
                        case -71:
                            /* OpCode CP C  */
                            flagZ = regA == regC ? 1 : 0;
                            flagC = regA < regC ? 1 : 0;
                            flagN = 1;
                            cycles++;
                            break;
                        case -70:
                            /* OpCode CP D  */
                            flagZ = regA == regD ? 1 : 0;
                            flagC = regA < regD ? 1 : 0;
                            flagN = 1;
                            cycles++;
                            break;
                        case -69:
                            /* OpCode CP E  */
                            flagZ = regA == regE ? 1 : 0;
                            flagC = regA < regE ? 1 : 0;
                            flagN = 1;
                            cycles++;
                            break;
                        case -68:
                            /* OpCode CP H  */
                            flagZ = regA == regH ? 1 : 0;
                            flagC = regA < regH ? 1 : 0;
                            flagN = 1;
                            cycles++;
                            break;
                        case -67:
                            /* OpCode CP L  */
                            flagZ = regA == regL ? 1 : 0;
                            flagC = regA < regL ? 1 : 0;
                            flagN = 1;
                            cycles++;
                            break;
                        case -66:
                            {
                                /* OpCode CP (HL) */
                                int addr = regL + (regH << 8);
                                int value = (addr >= 16384 && addr < 32768 ? dataBuffer[bankOffset + addr] : memory[addr]) & 0xff;
                                flagZ = regA == value ? 1 : 0;
                                flagC = regA < value ? 1 : 0;
                                flagN = 1;
                                cycles += 2;
                                break;
                            }
                        case -65:
                            /* OpCode CP A  */
                            flagZ = 1;
                            flagC = 0;
                            flagN = 1;
                            cycles++;
                            break;
                        // Taken, it returns as RET does and costs 5; not taken, it costs 2 and
                        // reads no operand.
                        case -64:
                            /* OpCode RET NZ */
                            if (flagZ == 0) {
                                // Java evaluates the left operand first, so the low byte comes
                                // from sp and the high byte from sp + 1. Swapping the two terms
                                // would swap the bytes.
                                pc = (memory[sp++] & 0xff) + ((memory[sp++] & 0xff) << 8);
                                // The return address is read from memory and then mapped again, so
                                // a return into 0x4000-0x7FFF resumes in whatever bank is selected
                                // now.
                                if (pc >= 16384 && pc < 32768) {
                                    mem = dataBuffer;
                                    pos = pc + bankOffset;
                                } else {
                                    mem = memory;
                                    pos = pc;
                                }
                                cycles += 5;
                                break;
                            }
                            cycles += 2;
                            break;
                        // The low byte goes into C first. Each byte is read through the ROM window
                        // when sp is in 0x4000-0x7FFF.
                        case -63:
                            /*  OpCode POP BC */
                            regC = (sp >= 16384 && sp < 32768 ? dataBuffer[bankOffset + sp++] : memory[sp++]) & 0xff;
                            regB = (sp >= 16384 && sp < 32768 ? dataBuffer[bankOffset + sp++] : memory[sp++]) & 0xff;
                            cycles += 3;
                            break;
                        // The target is read at pos and then mapped into mem and pos; when not
                        // taken, pc and pos step over the two operand bytes.
                        case -62:
                            /*  OpCode JP NZ,&xxxx */
                            if (flagZ == 0) {
                                pc = (mem[pos] & 0xff) + ((mem[pos + 1] & 0xff) << 8);
                                if (pc >= 16384 && pc < 32768) {
                                    mem = dataBuffer;
                                    pos = pc + bankOffset;
                                } else {
                                    mem = memory;
                                    pos = pc;
                                }
                                cycles += 4;
                                break;
                            }
                            pc += 2;
                            pos += 2;
                            cycles += 3;
                            break;
                        // The target is read at pos and then mapped into mem and pos.
                        case -61:
                            /* OpCode JP &nn */
                            pc = (mem[pos] & 0xff) + ((mem[pos + 1] & 0xff) << 8);
                            if (pc >= 16384 && pc < 32768) {
                                mem = dataBuffer;
                                pos = pc + bankOffset;
                            } else {
                                mem = memory;
                                pos = pc;
                            }
                            cycles += 4;
                            break;
                        // pc is moved past the two operand bytes first, so the pushed return
                        // address is the next instruction. pos still points at the operand, which
                        // is read after the push; when the call is not taken, pos is stepped
                        // separately.
                        case -60:
                            /* OpCode CALL NZ,&xxxx */
                            pc += 2;
                            if (flagZ == 0) {
                                // The mask applies after the subtraction, so sp 0x0000 wraps to
                                // 0xFFFE. The low byte goes to sp and the high byte to sp + 1,
                                // straight into memory without the write map.
                                sp = sp - 2 & 0xffff;
                                memory[sp] = (byte) (pc & 0xff);
                                memory[sp + 1] = (byte) (pc >>> 8);
                                pc = (mem[pos] & 0xff) + ((mem[pos + 1] & 0xff) << 8);
                                if (pc >= 16384 && pc < 32768) {
                                    mem = dataBuffer;
                                    pos = pc + bankOffset;
                                } else {
                                    mem = memory;
                                    pos = pc;
                                }
                                cycles += 6;
                                break;
                            }
                            cycles += 3;
                            pos += 2;
                            break;
                        // C goes to the lower address and B above it, straight into memory without
                        // the write map.
                        case -59:
                            /*  OpCode PUSH BC */
                            sp = sp - 2 & 0xffff;
                            memory[sp] = (byte) regC;
                            memory[sp + 1] = (byte) regB;
                            cycles += 4;
                            break;
                        // The immediate is read at pos, then added as ADD A,B does.
                        case -58:
                            /*  OpCode ADD A,n  */
                            regA += mem[pos++] & 0xff;
                            pc++;
                            if (regA >= 256) {
                                flagC = 1;
                                regA -= 256;
                            } else {
                                flagC = 0;
                            }
                            flagZ = regA == 0 ? 1 : 0;
                            flagN = 0;
                            cycles += 2;
                            break;
                        // Two single decrements push the high byte then the low byte, leaving sp
                        // two lower with the low byte at sp, the same layout as CALL. The vector
                        // is in low memory, so fetching switches to memory.
                        case -57:
                            /*  OpCode RST 00H */
                            sp--;
                            memory[sp--] = (byte) (pc >>> 8);
                            memory[sp] = (byte) (pc & 0xff);
                            pc = 0;
                            mem = memory;
                            pos = 0;
                            cycles += 4;
                            break;
                        case -56:
                            /* OpCode RET Z */
                            if (flagZ != 0) {
                                pc = (memory[sp++] & 0xff) + ((memory[sp++] & 0xff) << 8);
                                if (pc >= 16384 && pc < 32768) {
                                    mem = dataBuffer;
                                    pos = pc + bankOffset;
                                } else {
                                    mem = memory;
                                    pos = pc;
                                }
                                cycles += 5;
                                break;
                            }
                            cycles += 2;
                            break;
                        // Pops the low byte then the high byte and maps the address into mem and
                        // pos.
                        case -55:
                            /*  OpCode RET */
                            pc = (memory[sp++] & 0xff) + ((memory[sp++] & 0xff) << 8);
                            if (pc >= 16384 && pc < 32768) {
                                mem = dataBuffer;
                                pos = pc + bankOffset;
                            } else {
                                mem = memory;
                                pos = pc;
                            }
                            cycles += 4;
                            break;
                        case -54:
                            /*  OpCode JP Z,&xxxx */
                            if (flagZ != 0) {
                                pc = (mem[pos] & 0xff) + ((mem[pos + 1] & 0xff) << 8);
                                if (pc >= 16384 && pc < 32768) {
                                    mem = dataBuffer;
                                    pos = pc + bankOffset;
                                } else {
                                    mem = memory;
                                    pos = pc;
                                }
                                cycles += 4;
                                break;
                            }
                            pc += 2;
                            pos += 2;
                            cycles += 3;
                            break;
                        // Every prefixed instruction is charged 3 cycles up front. Forms that work
                        // on (HL) add 2 more, and BIT (HL) adds 1, so the total depends only on
                        // the second byte.
                        case -53:
                            {
                                /* CB prefix */
                                cycles += 3;
                                pc++;
                                // The prefixed opcode is read as a signed byte: negative values
                                // are 0x80-0xFF (RES and SET), 0-63 are the rotates, shifts and
                                // SWAP, and 64-127 fall through to BIT at the end of this case.
                                // The second byte is taken from mem, so both pc and pos step over
                                // it.
                                byte cbOpcode = mem[pos++];
                                if (cbOpcode < 0) {
                                    // RES covers 0x80-0xBF, whose signed values are below -64. The
                                    // byte is sign-extended before >>> 3, and Java uses only the
                                    // low five bits of a shift distance, so the bit number comes
                                    // out as bits 3-5 of the opcode. Example: 0x88 is -120; (-120
                                    // >>> 3) - 16 ends in binary 00001, so the mask is 255 - 2 =
                                    // 253 and bit 1 of B is cleared. Every case below leaves with
                                    // break dispatch, so the SET code after this block is never
                                    // reached for a RES opcode.
                                    if (cbOpcode < -64) {
                                        /* RES b,r */
                                        int mask = 255 - (1 << (cbOpcode >>> 3) - 16);
                                        switch (cbOpcode & 7) {
                                            case 0:
                                                regB &= mask;
                                                break dispatch;
                                            case 1:
                                                regC &= mask;
                                                break dispatch;
                                            case 2:
                                                regD &= mask;
                                                break dispatch;
                                            case 3:
                                                regE &= mask;
                                                break dispatch;
                                            case 4:
                                                regH &= mask;
                                                break dispatch;
                                            case 5:
                                                regL &= mask;
                                                break dispatch;
                                            case 6:
                                                memory[regL + (regH << 8)] &= mask;
                                                // Stores to tile data mark the tile for decoding.
                                                if (regH >= 128 && regH < 152) {
                                                    dirty[regL + (regH << 8) - 32768 >>> 4] = true;
                                                }
                                                cycles += 2;
                                                break dispatch;
                                            case 7:
                                                regA &= mask;
                                                break dispatch;
                                            default:
                                                break dispatch;
                                        }
                                    }
                                    /* SET b,r */
                                    int mask = 1 << (cbOpcode >>> 3 & 7);
                                    // Only SET, 0xC0-0xFF, gets here. The mask on the line above
                                    // is computed as (cbOpcode >>> 3) & 7 because >>> binds
                                    // tighter than &, so bits 3-5 of the opcode pick the bit.
                                    // Example: 0xD7 is -41; (-41 >>> 3) & 7 = 2 and the low three
                                    // bits are 7, so bit 2 of A is set. Flags are not touched by
                                    // SET or RES.
                                    switch (cbOpcode & 7) {
                                        case 0:
                                            regB |= mask;
                                            break dispatch;
                                        case 1:
                                            regC |= mask;
                                            break dispatch;
                                        case 2:
                                            regD |= mask;
                                            break dispatch;
                                        case 3:
                                            regE |= mask;
                                            break dispatch;
                                        case 4:
                                            regH |= mask;
                                            break dispatch;
                                        case 5:
                                            regL |= mask;
                                            break dispatch;
                                        case 6:
                                            memory[regL + (regH << 8)] |= mask;
                                            // Stores to tile data mark the tile for decoding.
                                            if (regH >= 128 && regH < 152) {
                                                dirty[regL + (regH << 8) - 32768 >>> 4] = true;
                                            }
                                            cycles += 2;
                                            break dispatch;
                                        case 7:
                                            regA |= mask;
                                            break dispatch;
                                        default:
                                            break dispatch;
                                    }
                                }
                                // N is cleared for all rotates, shifts, SWAP and BIT alike; RES
                                // and SET have already left.
                                flagN = 0;
                                // 0-63 are the rotates, shifts and SWAP, one case per operand;
                                // each sets carry and Z from its result.
                                if (cbOpcode < 64) {
                                    switch (cbOpcode) {
                                        case 0:
                                            /* OpCode RLC B  */
                                            if (regB < 128) {
                                                regB += regB;
                                                flagC = 0;
                                                flagZ = regB == 0 ? 1 : 0;
                                                break dispatch;
                                            }
                                            regB += regB - 255;
                                            flagC = 1;
                                            flagZ = 0;
                                            break dispatch;
                                        case 1:
                                            /* OpCode RLC C  */
                                            if (regC < 128) {
                                                regC += regC;
                                                flagC = 0;
                                                flagZ = regC == 0 ? 1 : 0;
                                                break dispatch;
                                            }
                                            regC += regC - 255;
                                            flagC = 1;
                                            flagZ = 0;
                                            break dispatch;
                                        case 2:
                                            /* OpCode RLC D */
                                            if (regD < 128) {
                                                regD += regD;
                                                flagC = 0;
                                                flagZ = regD == 0 ? 1 : 0;
                                                break dispatch;
                                            }
                                            regD += regD - 255;
                                            flagC = 1;
                                            flagZ = 0;
                                            break dispatch;
                                        case 3:
                                            /* OpCode RLC E */
                                            if (regE < 128) {
                                                regE += regE;
                                                flagC = 0;
                                                flagZ = regE == 0 ? 1 : 0;
                                                break dispatch;
                                            }
                                            regE += regE - 255;
                                            flagC = 1;
                                            flagZ = 0;
                                            break dispatch;
                                        case 4:
                                            /* OpCode RLC H */
                                            if (regH < 128) {
                                                regH += regH;
                                                flagC = 0;
                                                flagZ = regH == 0 ? 1 : 0;
                                                break dispatch;
                                            }
                                            regH += regH - 255;
                                            flagC = 1;
                                            flagZ = 0;
                                            break dispatch;
                                        case 5:
                                            /* OpCode RLC L */
                                            if (regL < 128) {
                                                regL += regL;
                                                flagC = 0;
                                                flagZ = regL == 0 ? 1 : 0;
                                                break dispatch;
                                            }
                                            regL += regL - 255;
                                            flagC = 1;
                                            flagZ = 0;
                                            break dispatch;
                                        case 6:
                                            {
                                                /* OpCode RLC (HL) */
                                                int addr = regL + (regH << 8);
                                                // The old byte is read from memory even for
                                                // 0x4000-0x7FFF; the result then goes through the
                                                // write map like any store.
                                                byte old = memory[addr];
                                                byte result;
                                                if (old < 0) {
                                                    // old is signed, so a negative value means bit 7 is
                                                    // set; old + (old + 1) doubles it and brings that
                                                    // bit into bit 0. Example: 0x81 is -127, the sum is
                                                    // -253, and the cast turns it into 0x03 with carry
                                                    // set.
                                                    result = (byte) (old + (old + 1));
                                                    flagC = 1;
                                                    flagZ = 0;
                                                } else {
                                                    result = (byte) (old + old);
                                                    flagC = 0;
                                                    flagZ = result == 0 ? 1 : 0;
                                                }
                                                if (addr >= 38912 && addr < 65280 || addr >= 65392) {
                                                    memory[addr] = result;
                                                } else if (addr >= 32768 && addr < 38912) {
                                                    if (memory[addr] != result) {
                                                        memory[addr] = result;
                                                        dirty[addr - 32768 >>> 4] = true;
                                                    }
                                                } else if (addr >= 65280) {
                                                    switch (addr) {
                                                        case 65280:
                                                            {
                                                                int select = result | 0xcf;
                                                                int keys = 0;
                                                                if ((select & 0x10) == 0) {
                                                                    keys |= directionKeys;
                                                                }
                                                                if ((select & 0x20) == 0) {
                                                                    keys |= buttonKeys;
                                                                }
                                                                memory[65280] = (byte) (keys ^ select);
                                                                break;
                                                            }
                                                        case 65282:
                                                            if ((result & 1) > 0) {
                                                                memory[65295] |= 8;
                                                                memory[65281] = -1;
                                                                break;
                                                            }
                                                            memory[65281] = 0;
                                                            break;
                                                        case 65284:
                                                        case 65348:
                                                            memory[addr] = 0;
                                                            break;
                                                        case 65350:
                                                            {
                                                                int source = (result & 0xff) << 8;
                                                                if (source >= 16384 && source < 32768) {
                                                                    System.arraycopy(dataBuffer, source + bankOffset, memory, 65024, 160);
                                                                    break;
                                                                }
                                                                System.arraycopy(memory, source, memory, 65024, 160);
                                                                break;
                                                            }
                                                        default:
                                                            memory[addr] = result;
                                                            break;
                                                    }
                                                } else if (addr >= 8192 && addr < 32768) {
                                                    if (addr < 16384) {
                                                        bank = result & 0x7f;
                                                        if (bankCount > bank) {
                                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                                        }
                                                    } else if (addr >= 24576) {
                                                        romBankMode = (result & 1) == 0 ? 1 : 0;
                                                    } else if (romBankMode != 0) {
                                                        bank = (bank & 0x1f) + ((result & 3) << 5);
                                                        if (bankCount > bank) {
                                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                                        }
                                                    }
                                                }
                                                cycles += 2;
                                                break dispatch;
                                            }
                                        case 7:
                                            /* OpCode RLC A */
                                            if (regA < 128) {
                                                regA += regA;
                                                flagC = 0;
                                                flagZ = regA == 0 ? 1 : 0;
                                                break dispatch;
                                            }
                                            regA += regA - 255;
                                            flagC = 1;
                                            flagZ = 0;
                                            break dispatch;
                                        case 8:
                                            /* OpCode RRC B */
                                            if ((regB & 1) > 0) {
                                                regB = (regB >>> 1) + 128;
                                                flagC = 1;
                                                flagZ = 0;
                                                break dispatch;
                                            }
                                            regB >>>= 1;
                                            flagC = 0;
                                            flagZ = regB == 0 ? 1 : 0;
                                            break dispatch;
                                        case 9:
                                            /* OpCode RRC C */
                                            if ((regC & 1) > 0) {
                                                regC = (regC >>> 1) + 128;
                                                flagC = 1;
                                                flagZ = 0;
                                                break dispatch;
                                            }
                                            regC >>>= 1;
                                            flagC = 0;
                                            flagZ = regC == 0 ? 1 : 0;
                                            break dispatch;
                                        case 10:
                                            /* OpCode RRC D */
                                            if ((regD & 1) > 0) {
                                                regD = (regD >>> 1) + 128;
                                                flagC = 1;
                                                flagZ = 0;
                                                break dispatch;
                                            }
                                            regD >>>= 1;
                                            flagC = 0;
                                            flagZ = regD == 0 ? 1 : 0;
                                            break dispatch;
                                        case 11:
                                            /* OpCode RRC E */
                                            if ((regE & 1) > 0) {
                                                regE = (regE >>> 1) + 128;
                                                flagC = 1;
                                                flagZ = 0;
                                                break dispatch;
                                            }
                                            regE >>>= 1;
                                            flagC = 0;
                                            flagZ = regE == 0 ? 1 : 0;
                                            break dispatch;
                                        case 12:
                                            /* OpCode RRC H */
                                            if ((regH & 1) > 0) {
                                                regH = (regH >>> 1) + 128;
                                                flagC = 1;
                                                flagZ = 0;
                                                break dispatch;
                                            }
                                            regH >>>= 1;
                                            flagC = 0;
                                            flagZ = regH == 0 ? 1 : 0;
                                            break dispatch;
                                        case 13:
                                            /* OpCode RRC L */
                                            if ((regL & 1) > 0) {
                                                regL = (regL >>> 1) + 128;
                                                flagC = 1;
                                                flagZ = 0;
                                                break dispatch;
                                            }
                                            regL >>>= 1;
                                            flagC = 0;
                                            flagZ = regL == 0 ? 1 : 0;
                                            break dispatch;
                                        case 14:
                                            {
                                                /* OpCode RRC (HL) */
                                                int addr = regL + (regH << 8);
                                                byte old = memory[addr];
                                                byte result;
                                                if ((old & 1) > 0) {
                                                    // The masked value is shifted down and 128 added,
                                                    // putting the old bit 0 into bit 7. Example: 0x03
                                                    // gives 0x81 with carry set.
                                                    result = (byte) (((old & 0xff) >>> 1) + 128);
                                                    flagC = 1;
                                                    flagZ = 0;
                                                } else {
                                                    result = (byte) ((old & 0xff) >>> 1);
                                                    flagC = 0;
                                                    flagZ = result == 0 ? 1 : 0;
                                                }
                                                if (addr >= 38912 && addr < 65280 || addr >= 65392) {
                                                    memory[addr] = result;
                                                } else if (addr >= 32768 && addr < 38912) {
                                                    if (memory[addr] != result) {
                                                        memory[addr] = result;
                                                        dirty[addr - 32768 >>> 4] = true;
                                                    }
                                                } else if (addr >= 65280) {
                                                    switch (addr) {
                                                        case 65280:
                                                            {
                                                                int select = result | 0xcf;
                                                                int keys = 0;
                                                                if ((select & 0x10) == 0) {
                                                                    keys |= directionKeys;
                                                                }
                                                                if ((select & 0x20) == 0) {
                                                                    keys |= buttonKeys;
                                                                }
                                                                memory[65280] = (byte) (keys ^ select);
                                                                break;
                                                            }
                                                        case 65282:
                                                            if ((result & 1) > 0) {
                                                                memory[65295] |= 8;
                                                                memory[65281] = -1;
                                                                break;
                                                            }
                                                            memory[65281] = 0;
                                                            break;
                                                        case 65284:
                                                        case 65348:
                                                            memory[addr] = 0;
                                                            break;
                                                        case 65350:
                                                            {
                                                                int source = (result & 0xff) << 8;
                                                                if (source >= 16384 && source < 32768) {
                                                                    System.arraycopy(dataBuffer, source + bankOffset, memory, 65024, 160);
                                                                    break;
                                                                }
                                                                System.arraycopy(memory, source, memory, 65024, 160);
                                                                break;
                                                            }
                                                        default:
                                                            memory[addr] = result;
                                                            break;
                                                    }
                                                } else if (addr >= 8192 && addr < 32768) {
                                                    if (addr < 16384) {
                                                        bank = result & 0x7f;
                                                        if (bankCount > bank) {
                                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                                        }
                                                    } else if (addr >= 24576) {
                                                        romBankMode = (result & 1) == 0 ? 1 : 0;
                                                    } else if (romBankMode != 0) {
                                                        bank = (bank & 0x1f) + ((result & 3) << 5);
                                                        if (bankCount > bank) {
                                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                                        }
                                                    }
                                                }
                                                cycles += 2;
                                                break dispatch;
                                            }
                                        case 15:
                                            /* OpCode RRC A */
                                            if ((regA & 1) > 0) {
                                                regA = (regA >>> 1) + 128;
                                                flagC = 1;
                                                flagZ = 0;
                                                break dispatch;
                                            }
                                            regA >>>= 1;
                                            flagC = 0;
                                            flagZ = regA == 0 ? 1 : 0;
                                            break dispatch;
                                        case 16:
                                            /* OpCode RL B */
                                            if (regB >= 128) {
                                                regB += regB - 256 + (flagC != 0 ? 1 : 0);
                                                flagC = 1;
                                            } else {
                                                regB += regB + (flagC != 0 ? 1 : 0);
                                                flagC = 0;
                                            }
                                            flagZ = regB == 0 ? 1 : 0;
                                            break dispatch;
                                        case 17:
                                            /* OpCode RL C */
                                            if (regC >= 128) {
                                                regC += regC - 256 + (flagC != 0 ? 1 : 0);
                                                flagC = 1;
                                            } else {
                                                regC += regC + (flagC != 0 ? 1 : 0);
                                                flagC = 0;
                                            }
                                            flagZ = regC == 0 ? 1 : 0;
                                            break dispatch;
                                        case 18:
                                            /* OpCode RL D */
                                            if (regD >= 128) {
                                                regD += regD - 256 + (flagC != 0 ? 1 : 0);
                                                flagC = 1;
                                            } else {
                                                regD += regD + (flagC != 0 ? 1 : 0);
                                                flagC = 0;
                                            }
                                            flagZ = regD == 0 ? 1 : 0;
                                            break dispatch;
                                        case 19:
                                            /* OpCode RL E */
                                            if (regE >= 128) {
                                                regE += regE - 256 + (flagC != 0 ? 1 : 0);
                                                flagC = 1;
                                            } else {
                                                regE += regE + (flagC != 0 ? 1 : 0);
                                                flagC = 0;
                                            }
                                            flagZ = regE == 0 ? 1 : 0;
                                            break dispatch;
                                        case 20:
                                            /* OpCode RL H */
                                            if (regH >= 128) {
                                                regH += regH - 256 + (flagC != 0 ? 1 : 0);
                                                flagC = 1;
                                            } else {
                                                regH += regH + (flagC != 0 ? 1 : 0);
                                                flagC = 0;
                                            }
                                            flagZ = regH == 0 ? 1 : 0;
                                            break dispatch;
                                        case 21:
                                            /* OpCode RL L */
                                            if (regL >= 128) {
                                                regL += regL - 256 + (flagC != 0 ? 1 : 0);
                                                flagC = 1;
                                            } else {
                                                regL += regL + (flagC != 0 ? 1 : 0);
                                                flagC = 0;
                                            }
                                            flagZ = regL == 0 ? 1 : 0;
                                            break dispatch;
                                        case 22:
                                            {
                                                /* OpCode RL (HL) */
                                                int addr = regL + (regH << 8);
                                                byte old = memory[addr];
                                                byte result;
                                                // Both branches compute the same value and differ
                                                // only in the carry they leave; the cast drops the
                                                // old bit 7.
                                                if (old < 0) {
                                                    result = (byte) (old + (old + (flagC != 0 ? 1 : 0)));
                                                    flagC = 1;
                                                } else {
                                                    result = (byte) (old + (old + (flagC != 0 ? 1 : 0)));
                                                    flagC = 0;
                                                }
                                                flagZ = result == 0 ? 1 : 0;
                                                if (addr >= 38912 && addr < 65280 || addr >= 65392) {
                                                    memory[addr] = result;
                                                } else if (addr >= 32768 && addr < 38912) {
                                                    if (memory[addr] != result) {
                                                        memory[addr] = result;
                                                        dirty[addr - 32768 >>> 4] = true;
                                                    }
                                                } else if (addr >= 65280) {
                                                    switch (addr) {
                                                        case 65280:
                                                            {
                                                                int select = result | 0xcf;
                                                                int keys = 0;
                                                                if ((select & 0x10) == 0) {
                                                                    keys |= directionKeys;
                                                                }
                                                                if ((select & 0x20) == 0) {
                                                                    keys |= buttonKeys;
                                                                }
                                                                memory[65280] = (byte) (keys ^ select);
                                                                break;
                                                            }
                                                        case 65282:
                                                            if ((result & 1) > 0) {
                                                                memory[65295] |= 8;
                                                                memory[65281] = -1;
                                                                break;
                                                            }
                                                            memory[65281] = 0;
                                                            break;
                                                        case 65284:
                                                        case 65348:
                                                            memory[addr] = 0;
                                                            break;
                                                        case 65350:
                                                            {
                                                                int source = (result & 0xff) << 8;
                                                                if (source >= 16384 && source < 32768) {
                                                                    System.arraycopy(dataBuffer, source + bankOffset, memory, 65024, 160);
                                                                    break;
                                                                }
                                                                System.arraycopy(memory, source, memory, 65024, 160);
                                                                break;
                                                            }
                                                        default:
                                                            memory[addr] = result;
                                                            break;
                                                    }
                                                } else if (addr >= 8192 && addr < 32768) {
                                                    if (addr < 16384) {
                                                        bank = result & 0x7f;
                                                        if (bankCount > bank) {
                                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                                        }
                                                    } else if (addr >= 24576) {
                                                        romBankMode = (result & 1) == 0 ? 1 : 0;
                                                    } else if (romBankMode != 0) {
                                                        bank = (bank & 0x1f) + ((result & 3) << 5);
                                                        if (bankCount > bank) {
                                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                                        }
                                                    }
                                                }
                                                cycles += 2;
                                                break dispatch;
                                            }
                                        case 23:
                                            /* OpCode RL A */
                                            if (regA >= 128) {
                                                regA += regA - 256 + (flagC != 0 ? 1 : 0);
                                                flagC = 1;
                                            } else {
                                                regA += regA + (flagC != 0 ? 1 : 0);
                                                flagC = 0;
                                            }
                                            flagZ = regA == 0 ? 1 : 0;
                                            break dispatch;
                                        case 24:
                                            /* OpCode RR B */
                                            if ((regB & 1) > 0) {
                                                regB = (regB >>> 1) + (flagC != 0 ? 128 : 0);
                                                flagC = 1;
                                            } else {
                                                regB = (regB >>> 1) + (flagC != 0 ? 128 : 0);
                                                flagC = 0;
                                            }
                                            flagZ = regB == 0 ? 1 : 0;
                                            break dispatch;
                                        case 25:
                                            /* OpCode RR C */
                                            if ((regC & 1) > 0) {
                                                regC = (regC >>> 1) + (flagC != 0 ? 128 : 0);
                                                flagC = 1;
                                            } else {
                                                regC = (regC >>> 1) + (flagC != 0 ? 128 : 0);
                                                flagC = 0;
                                            }
                                            flagZ = regC == 0 ? 1 : 0;
                                            break dispatch;
                                        case 26:
                                            /* OpCode RR D */
                                            if ((regD & 1) > 0) {
                                                regD = (regD >>> 1) + (flagC != 0 ? 128 : 0);
                                                flagC = 1;
                                            } else {
                                                regD = (regD >>> 1) + (flagC != 0 ? 128 : 0);
                                                flagC = 0;
                                            }
                                            flagZ = regD == 0 ? 1 : 0;
                                            break dispatch;
                                        case 27:
                                            /* OpCode RR E */
                                            if ((regE & 1) > 0) {
                                                regE = (regE >>> 1) + (flagC != 0 ? 128 : 0);
                                                flagC = 1;
                                            } else {
                                                regE = (regE >>> 1) + (flagC != 0 ? 128 : 0);
                                                flagC = 0;
                                            }
                                            flagZ = regE == 0 ? 1 : 0;
                                            break dispatch;
                                        case 28:
                                            /* OpCode RR H */
                                            if ((regH & 1) > 0) {
                                                regH = (regH >>> 1) + (flagC != 0 ? 128 : 0);
                                                flagC = 1;
                                            } else {
                                                regH = (regH >>> 1) + (flagC != 0 ? 128 : 0);
                                                flagC = 0;
                                            }
                                            flagZ = regH == 0 ? 1 : 0;
                                            break dispatch;
                                        case 29:
                                            /* OpCode RR L */
                                            if ((regL & 1) > 0) {
                                                regL = (regL >>> 1) + (flagC != 0 ? 128 : 0);
                                                flagC = 1;
                                            } else {
                                                regL = (regL >>> 1) + (flagC != 0 ? 128 : 0);
                                                flagC = 0;
                                            }
                                            flagZ = regL == 0 ? 1 : 0;
                                            break dispatch;
                                        case 30:
                                            {
                                                /* OpCode RR (HL) */
                                                int addr = regL + (regH << 8);
                                                byte old = memory[addr];
                                                byte result;
                                                // Both branches compute the same value and differ
                                                // only in the carry they leave; the old carry enters
                                                // at bit 7.
                                                if ((old & 1) > 0) {
                                                    result = (byte) (((old & 0xff) >>> 1) + (flagC != 0 ? 128 : 0));
                                                    flagC = 1;
                                                } else {
                                                    result = (byte) (((old & 0xff) >>> 1) + (flagC != 0 ? 128 : 0));
                                                    flagC = 0;
                                                }
                                                flagZ = result == 0 ? 1 : 0;
                                                if (addr >= 38912 && addr < 65280 || addr >= 65392) {
                                                    memory[addr] = result;
                                                } else if (addr >= 32768 && addr < 38912) {
                                                    if (memory[addr] != result) {
                                                        memory[addr] = result;
                                                        dirty[addr - 32768 >>> 4] = true;
                                                    }
                                                } else if (addr >= 65280) {
                                                    switch (addr) {
                                                        case 65280:
                                                            {
                                                                int select = result | 0xcf;
                                                                int keys = 0;
                                                                if ((select & 0x10) == 0) {
                                                                    keys |= directionKeys;
                                                                }
                                                                if ((select & 0x20) == 0) {
                                                                    keys |= buttonKeys;
                                                                }
                                                                memory[65280] = (byte) (keys ^ select);
                                                                break;
                                                            }
                                                        case 65282:
                                                            if ((result & 1) > 0) {
                                                                memory[65295] |= 8;
                                                                memory[65281] = -1;
                                                                break;
                                                            }
                                                            memory[65281] = 0;
                                                            break;
                                                        case 65284:
                                                        case 65348:
                                                            memory[addr] = 0;
                                                            break;
                                                        case 65350:
                                                            {
                                                                int source = (result & 0xff) << 8;
                                                                if (source >= 16384 && source < 32768) {
                                                                    System.arraycopy(dataBuffer, source + bankOffset, memory, 65024, 160);
                                                                    break;
                                                                }
                                                                System.arraycopy(memory, source, memory, 65024, 160);
                                                                break;
                                                            }
                                                        default:
                                                            memory[addr] = result;
                                                            break;
                                                    }
                                                } else if (addr >= 8192 && addr < 32768) {
                                                    if (addr < 16384) {
                                                        bank = result & 0x7f;
                                                        if (bankCount > bank) {
                                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                                        }
                                                    } else if (addr >= 24576) {
                                                        romBankMode = (result & 1) == 0 ? 1 : 0;
                                                    } else if (romBankMode != 0) {
                                                        bank = (bank & 0x1f) + ((result & 3) << 5);
                                                        if (bankCount > bank) {
                                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                                        }
                                                    }
                                                }
                                                cycles += 2;
                                                break dispatch;
                                            }
                                        case 31:
                                            /* OpCode RR A */
                                            if ((regA & 1) > 0) {
                                                regA = (regA >>> 1) + (flagC != 0 ? 128 : 0);
                                                flagC = 1;
                                            } else {
                                                regA = (regA >>> 1) + (flagC != 0 ? 128 : 0);
                                                flagC = 0;
                                            }
                                            flagZ = regA == 0 ? 1 : 0;
                                            break dispatch;
                                        case 32:
                                            /* OpCode SLA B */
                                            if (regB >= 128) {
                                                regB += regB - 256;
                                                flagC = 1;
                                            } else {
                                                regB += regB;
                                                flagC = 0;
                                            }
                                            flagZ = regB == 0 ? 1 : 0;
                                            break dispatch;
                                        case 33:
                                            /* OpCode SLA C */
                                            if (regC >= 128) {
                                                regC += regC - 256;
                                                flagC = 1;
                                            } else {
                                                regC += regC;
                                                flagC = 0;
                                            }
                                            flagZ = regC == 0 ? 1 : 0;
                                            break dispatch;
                                        case 34:
                                            /* OpCode SLA D */
                                            if (regD >= 128) {
                                                regD += regD - 256;
                                                flagC = 1;
                                            } else {
                                                regD += regD;
                                                flagC = 0;
                                            }
                                            flagZ = regD == 0 ? 1 : 0;
                                            break dispatch;
                                        case 35:
                                            /* OpCode SLA E */
                                            if (regE >= 128) {
                                                regE += regE - 256;
                                                flagC = 1;
                                            } else {
                                                regE += regE;
                                                flagC = 0;
                                            }
                                            flagZ = regE == 0 ? 1 : 0;
                                            break dispatch;
                                        case 36:
                                            /* OpCode SLA H */
                                            if (regH >= 128) {
                                                regH += regH - 256;
                                                flagC = 1;
                                            } else {
                                                regH += regH;
                                                flagC = 0;
                                            }
                                            flagZ = regH == 0 ? 1 : 0;
                                            break dispatch;
                                        case 37:
                                            /* OpCode SLA L */
                                            if (regL >= 128) {
                                                regL += regL - 256;
                                                flagC = 1;
                                            } else {
                                                regL += regL;
                                                flagC = 0;
                                            }
                                            flagZ = regL == 0 ? 1 : 0;
                                            break dispatch;
                                        case 38:
                                            {
                                                /* OpCode SLA (HL) */
                                                int addr = regL + (regH << 8);
                                                byte old = memory[addr];
                                                // Carry is the old bit 7, read from the sign of the
                                                // byte.
                                                flagC = old < 0 ? 1 : 0;
                                                byte result = (byte) (old + old);
                                                flagZ = result == 0 ? 1 : 0;
                                                if (addr >= 38912 && addr < 65280 || addr >= 65392) {
                                                    memory[addr] = result;
                                                } else if (addr >= 32768 && addr < 38912) {
                                                    if (memory[addr] != result) {
                                                        memory[addr] = result;
                                                        dirty[addr - 32768 >>> 4] = true;
                                                    }
                                                } else if (addr >= 65280) {
                                                    switch (addr) {
                                                        case 65280:
                                                            {
                                                                int select = result | 0xcf;
                                                                int keys = 0;
                                                                if ((select & 0x10) == 0) {
                                                                    keys |= directionKeys;
                                                                }
                                                                if ((select & 0x20) == 0) {
                                                                    keys |= buttonKeys;
                                                                }
                                                                memory[65280] = (byte) (keys ^ select);
                                                                break;
                                                            }
                                                        case 65282:
                                                            if ((result & 1) > 0) {
                                                                memory[65295] |= 8;
                                                                memory[65281] = -1;
                                                                break;
                                                            }
                                                            memory[65281] = 0;
                                                            break;
                                                        case 65284:
                                                        case 65348:
                                                            memory[addr] = 0;
                                                            break;
                                                        case 65350:
                                                            {
                                                                int source = (result & 0xff) << 8;
                                                                if (source >= 16384 && source < 32768) {
                                                                    System.arraycopy(dataBuffer, source + bankOffset, memory, 65024, 160);
                                                                    break;
                                                                }
                                                                System.arraycopy(memory, source, memory, 65024, 160);
                                                                break;
                                                            }
                                                        default:
                                                            memory[addr] = result;
                                                            break;
                                                    }
                                                } else if (addr >= 8192 && addr < 32768) {
                                                    if (addr < 16384) {
                                                        bank = result & 0x7f;
                                                        if (bankCount > bank) {
                                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                                        }
                                                    } else if (addr >= 24576) {
                                                        romBankMode = (result & 1) == 0 ? 1 : 0;
                                                    } else if (romBankMode != 0) {
                                                        bank = (bank & 0x1f) + ((result & 3) << 5);
                                                        if (bankCount > bank) {
                                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                                        }
                                                    }
                                                }
                                                cycles += 2;
                                                break dispatch;
                                            }
                                        case 39:
                                            /* OpCode SLA A */
                                            if (regA >= 128) {
                                                regA += regA - 256;
                                                flagC = 1;
                                            } else {
                                                regA += regA;
                                                flagC = 0;
                                            }
                                            flagZ = regA == 0 ? 1 : 0;
                                            break dispatch;
                                        // Keeps bit 7 and shifts the rest down. Example: 0x81
                                        // gives 0xC0 with carry set.
                                        case 40:
                                            /* OpCode SRA B */
                                            flagC = (regB & 1) > 0 ? 1 : 0;
                                            regB = (regB & 0x80) + (regB >>> 1);
                                            flagZ = regB == 0 ? 1 : 0;
                                            break dispatch;
                                        case 41:
                                            /* OpCode SRA C */
                                            flagC = (regC & 1) > 0 ? 1 : 0;
                                            regC = (regC & 0x80) + (regC >>> 1);
                                            flagZ = regC == 0 ? 1 : 0;
                                            break dispatch;
                                        case 42:
                                            /* OpCode SRA D */
                                            flagC = (regD & 1) > 0 ? 1 : 0;
                                            regD = (regD & 0x80) + (regD >>> 1);
                                            flagZ = regD == 0 ? 1 : 0;
                                            break dispatch;
                                        case 43:
                                            /* OpCode SRA E */
                                            flagC = (regE & 1) > 0 ? 1 : 0;
                                            regE = (regE & 0x80) + (regE >>> 1);
                                            flagZ = regE == 0 ? 1 : 0;
                                            break dispatch;
                                        case 44:
                                            /* OpCode SRA H */
                                            flagC = (regH & 1) > 0 ? 1 : 0;
                                            regH = (regH & 0x80) + (regH >>> 1);
                                            flagZ = regH == 0 ? 1 : 0;
                                            break dispatch;
                                        case 45:
                                            /* OpCode SRA L */
                                            flagC = (regL & 1) > 0 ? 1 : 0;
                                            regL = (regL & 0x80) + (regL >>> 1);
                                            flagZ = regL == 0 ? 1 : 0;
                                            break dispatch;
                                        case 46:
                                            {
                                                /* OpCode SRA (HL) */
                                                int addr = regL + (regH << 8);
                                                byte old = memory[addr];
                                                flagC = (old & 1) > 0 ? 1 : 0;
                                                // old is sign-extended before >>> 1, and the byte
                                                // cast keeps the low eight bits, so bit 7 is copied
                                                // down. Example: 0x82 gives 0xC1 with carry clear.
                                                byte result = (byte) (old >>> 1);
                                                flagZ = result == 0 ? 1 : 0;
                                                if (addr >= 38912 && addr < 65280 || addr >= 65392) {
                                                    memory[addr] = result;
                                                } else if (addr >= 32768 && addr < 38912) {
                                                    if (memory[addr] != result) {
                                                        memory[addr] = result;
                                                        dirty[addr - 32768 >>> 4] = true;
                                                    }
                                                } else if (addr >= 65280) {
                                                    switch (addr) {
                                                        case 65280:
                                                            {
                                                                int select = result | 0xcf;
                                                                int keys = 0;
                                                                if ((select & 0x10) == 0) {
                                                                    keys |= directionKeys;
                                                                }
                                                                if ((select & 0x20) == 0) {
                                                                    keys |= buttonKeys;
                                                                }
                                                                memory[65280] = (byte) (keys ^ select);
                                                                break;
                                                            }
                                                        case 65282:
                                                            if ((result & 1) > 0) {
                                                                memory[65295] |= 8;
                                                                memory[65281] = -1;
                                                                break;
                                                            }
                                                            memory[65281] = 0;
                                                            break;
                                                        case 65284:
                                                        case 65348:
                                                            memory[addr] = 0;
                                                            break;
                                                        case 65350:
                                                            {
                                                                int source = (result & 0xff) << 8;
                                                                if (source >= 16384 && source < 32768) {
                                                                    System.arraycopy(dataBuffer, source + bankOffset, memory, 65024, 160);
                                                                    break;
                                                                }
                                                                System.arraycopy(memory, source, memory, 65024, 160);
                                                                break;
                                                            }
                                                        default:
                                                            memory[addr] = result;
                                                            break;
                                                    }
                                                } else if (addr >= 8192 && addr < 32768) {
                                                    if (addr < 16384) {
                                                        bank = result & 0x7f;
                                                        if (bankCount > bank) {
                                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                                        }
                                                    } else if (addr >= 24576) {
                                                        romBankMode = (result & 1) == 0 ? 1 : 0;
                                                    } else if (romBankMode != 0) {
                                                        bank = (bank & 0x1f) + ((result & 3) << 5);
                                                        if (bankCount > bank) {
                                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                                        }
                                                    }
                                                }
                                                cycles += 2;
                                                break dispatch;
                                            }
                                        case 47:
                                            /* OpCode SRA A */
                                            flagC = (regA & 1) > 0 ? 1 : 0;
                                            regA = (regA & 0x80) + (regA >>> 1);
                                            flagZ = regA == 0 ? 1 : 0;
                                            break dispatch;
                                        // Exchanges the two four-bit halves. Example: 0x3C gives
                                        // 0xC3; carry is always cleared.
                                        case 48:
                                            /* OpCode SWAP B */
                                            regB = (regB >>> 4) + ((regB & 0xf) << 4);
                                            flagC = 0;
                                            flagZ = regB == 0 ? 1 : 0;
                                            break dispatch;
                                        case 49:
                                            /* OpCode SWAP C */
                                            regC = (regC >>> 4) + ((regC & 0xf) << 4);
                                            flagC = 0;
                                            flagZ = regC == 0 ? 1 : 0;
                                            break dispatch;
                                        case 50:
                                            /* OpCode SWAP D */
                                            regD = (regD >>> 4) + ((regD & 0xf) << 4);
                                            flagC = 0;
                                            flagZ = regD == 0 ? 1 : 0;
                                            break dispatch;
                                        case 51:
                                            /* OpCode SWAP E */
                                            regE = (regE >>> 4) + ((regE & 0xf) << 4);
                                            flagC = 0;
                                            flagZ = regE == 0 ? 1 : 0;
                                            break dispatch;
                                        case 52:
                                            /* OpCode SWAP H */
                                            regH = (regH >>> 4) + ((regH & 0xf) << 4);
                                            flagC = 0;
                                            flagZ = regH == 0 ? 1 : 0;
                                            break dispatch;
                                        case 53:
                                            /* OpCode SWAP L */
                                            regL = (regL >>> 4) + ((regL & 0xf) << 4);
                                            flagC = 0;
                                            flagZ = regL == 0 ? 1 : 0;
                                            break dispatch;
                                        case 54:
                                            {
                                                /* OpCode SWAP (HL) */
                                                int addr = regL + (regH << 8);
                                                byte old = memory[addr];
                                                // Same exchange on the stored byte; masking with
                                                // 0xf0 first keeps the sign bits out of the result.
                                                byte result = (byte) (((old & 0xf0) >>> 4) + ((old & 0xf) << 4));
                                                flagC = 0;
                                                flagZ = result == 0 ? 1 : 0;
                                                if (addr >= 38912 && addr < 65280 || addr >= 65392) {
                                                    memory[addr] = result;
                                                } else if (addr >= 32768 && addr < 38912) {
                                                    if (memory[addr] != result) {
                                                        memory[addr] = result;
                                                        dirty[addr - 32768 >>> 4] = true;
                                                    }
                                                } else if (addr >= 65280) {
                                                    switch (addr) {
                                                        case 65280:
                                                            {
                                                                int select = result | 0xcf;
                                                                int keys = 0;
                                                                if ((select & 0x10) == 0) {
                                                                    keys |= directionKeys;
                                                                }
                                                                if ((select & 0x20) == 0) {
                                                                    keys |= buttonKeys;
                                                                }
                                                                memory[65280] = (byte) (keys ^ select);
                                                                break;
                                                            }
                                                        case 65282:
                                                            if ((result & 1) > 0) {
                                                                memory[65295] |= 8;
                                                                memory[65281] = -1;
                                                                break;
                                                            }
                                                            memory[65281] = 0;
                                                            break;
                                                        case 65284:
                                                        case 65348:
                                                            memory[addr] = 0;
                                                            break;
                                                        case 65350:
                                                            {
                                                                int source = (result & 0xff) << 8;
                                                                if (source >= 16384 && source < 32768) {
                                                                    System.arraycopy(dataBuffer, source + bankOffset, memory, 65024, 160);
                                                                    break;
                                                                }
                                                                System.arraycopy(memory, source, memory, 65024, 160);
                                                                break;
                                                            }
                                                        default:
                                                            memory[addr] = result;
                                                            break;
                                                    }
                                                } else if (addr >= 8192 && addr < 32768) {
                                                    if (addr < 16384) {
                                                        bank = result & 0x7f;
                                                        if (bankCount > bank) {
                                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                                        }
                                                    } else if (addr >= 24576) {
                                                        romBankMode = (result & 1) == 0 ? 1 : 0;
                                                    } else if (romBankMode != 0) {
                                                        bank = (bank & 0x1f) + ((result & 3) << 5);
                                                        if (bankCount > bank) {
                                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                                        }
                                                    }
                                                }
                                                cycles += 2;
                                                break dispatch;
                                            }
                                        case 55:
                                            /* OpCode SWAP A */
                                            regA = (regA >>> 4) + ((regA & 0xf) << 4);
                                            flagC = 0;
                                            flagZ = regA == 0 ? 1 : 0;
                                            break dispatch;
                                        // Zero enters at bit 7 and carry is the old bit 0.
                                        // Example: 0x81 gives 0x40 with carry set.
                                        case 56:
                                            /* OpCode SRL B */
                                            flagC = (regB & 1) > 0 ? 1 : 0;
                                            regB >>>= 1;
                                            flagZ = regB == 0 ? 1 : 0;
                                            break dispatch;
                                        case 57:
                                            /* OpCode SRL C */
                                            flagC = (regC & 1) > 0 ? 1 : 0;
                                            regC >>>= 1;
                                            flagZ = regC == 0 ? 1 : 0;
                                            break dispatch;
                                        case 58:
                                            /* OpCode SRL D */
                                            flagC = (regD & 1) > 0 ? 1 : 0;
                                            regD >>>= 1;
                                            flagZ = regD == 0 ? 1 : 0;
                                            break dispatch;
                                        case 59:
                                            /* OpCode SRL E */
                                            flagC = (regE & 1) > 0 ? 1 : 0;
                                            regE >>>= 1;
                                            flagZ = regE == 0 ? 1 : 0;
                                            break dispatch;
                                        case 60:
                                            /* OpCode SRL H */
                                            flagC = (regH & 1) > 0 ? 1 : 0;
                                            regH >>>= 1;
                                            flagZ = regH == 0 ? 1 : 0;
                                            break dispatch;
                                        case 61:
                                            /* OpCode SRL L */
                                            flagC = (regL & 1) > 0 ? 1 : 0;
                                            regL >>>= 1;
                                            flagZ = regL == 0 ? 1 : 0;
                                            break dispatch;
                                        case 62:
                                            {
                                                /* OpCode SRL (HL) */
                                                int addr = regL + (regH << 8);
                                                byte old = memory[addr];
                                                flagC = (old & 1) > 0 ? 1 : 0;
                                                // Masked before the shift, so a negative byte does
                                                // not bring a 1 into bit 7.
                                                byte result = (byte) ((old & 0xff) >>> 1);
                                                flagZ = result == 0 ? 1 : 0;
                                                if (addr >= 38912 && addr < 65280 || addr >= 65392) {
                                                    memory[addr] = result;
                                                } else if (addr >= 32768 && addr < 38912) {
                                                    if (memory[addr] != result) {
                                                        memory[addr] = result;
                                                        dirty[addr - 32768 >>> 4] = true;
                                                    }
                                                } else if (addr >= 65280) {
                                                    switch (addr) {
                                                        case 65280:
                                                            {
                                                                int select = result | 0xcf;
                                                                int keys = 0;
                                                                if ((select & 0x10) == 0) {
                                                                    keys |= directionKeys;
                                                                }
                                                                if ((select & 0x20) == 0) {
                                                                    keys |= buttonKeys;
                                                                }
                                                                memory[65280] = (byte) (keys ^ select);
                                                                break;
                                                            }
                                                        case 65282:
                                                            if ((result & 1) > 0) {
                                                                memory[65295] |= 8;
                                                                memory[65281] = -1;
                                                                break;
                                                            }
                                                            memory[65281] = 0;
                                                            break;
                                                        case 65284:
                                                        case 65348:
                                                            memory[addr] = 0;
                                                            break;
                                                        case 65350:
                                                            {
                                                                int source = (result & 0xff) << 8;
                                                                if (source >= 16384 && source < 32768) {
                                                                    System.arraycopy(dataBuffer, source + bankOffset, memory, 65024, 160);
                                                                    break;
                                                                }
                                                                System.arraycopy(memory, source, memory, 65024, 160);
                                                                break;
                                                            }
                                                        default:
                                                            memory[addr] = result;
                                                            break;
                                                    }
                                                } else if (addr >= 8192 && addr < 32768) {
                                                    if (addr < 16384) {
                                                        bank = result & 0x7f;
                                                        if (bankCount > bank) {
                                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                                        }
                                                    } else if (addr >= 24576) {
                                                        romBankMode = (result & 1) == 0 ? 1 : 0;
                                                    } else if (romBankMode != 0) {
                                                        bank = (bank & 0x1f) + ((result & 3) << 5);
                                                        if (bankCount > bank) {
                                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                                        }
                                                    }
                                                }
                                                cycles += 2;
                                                break dispatch;
                                            }
                                        case 63:
                                            /* OpCode SRL A */
                                            flagC = (regA & 1) > 0 ? 1 : 0;
                                            regA >>>= 1;
                                            flagZ = regA == 0 ? 1 : 0;
                                            break dispatch;
                                        default:
                                            break dispatch;
                                    }
                                }
                                /* BIT b,r */
                                int mask = 1 << (cbOpcode >>> 3) - 8;
                                // BIT covers 0x40-0x7F, which are positive, so no sign extension
                                // is involved. Subtraction binds tighter than <<, so the shift
                                // distance on the line above is (cbOpcode >>> 3) - 8. Example:
                                // 0x7C is 124; 124 >>> 3 = 15 and 15 - 8 = 7, so bit 7 is tested,
                                // and 0x7C & 7 = 4 picks H.
                                int target = cbOpcode & 7;
                                // Bits 0-2 pick the operand in the order B, C, D, E, H, L, (HL),
                                // A; the nested tests are a binary split on that number. Each
                                // break leaves the labelled dispatch switch, since no other switch
                                // encloses these lines. Only Z and N change; carry keeps its old
                                // value.
                                if (target < 4) {
                                    if (target < 2) {
                                        if (target == 0) {
                                            flagZ = (regB & mask) == 0 ? 1 : 0;
                                            break;
                                        }
                                        flagZ = (regC & mask) == 0 ? 1 : 0;
                                        break;
                                    }
                                    if (target == 2) {
                                        flagZ = (regD & mask) == 0 ? 1 : 0;
                                        break;
                                    }
                                    flagZ = (regE & mask) == 0 ? 1 : 0;
                                    break;
                                }
                                if (target < 6) {
                                    if (target == 4) {
                                        flagZ = (regH & mask) == 0 ? 1 : 0;
                                        break;
                                    }
                                    flagZ = (regL & mask) == 0 ? 1 : 0;
                                    break;
                                }
                                // BIT (HL) reads through the ROM window for 0x4000-0x7FFF and
                                // costs one extra cycle.
                                if (target == 6) {
                                    int addr = regL + (regH << 8);
                                    flagZ = ((addr >= 16384 && addr < 32768 ? dataBuffer[bankOffset + addr] : memory[addr]) & mask) == 0 ? 1 : 0;
                                    cycles++;
                                    break;
                                }
                                flagZ = (regA & mask) == 0 ? 1 : 0;
                                break;
                            }
                        // Same order as CALL NZ: pc moves past the operand before the push, and
                        // pos is stepped separately when not taken.
                        case -52:
                            /*  OpCode CALL Z,&xxxx */
                            pc += 2;
                            if (flagZ != 0) {
                                sp = sp - 2 & 0xffff;
                                memory[sp] = (byte) (pc & 0xff);
                                memory[sp + 1] = (byte) (pc >>> 8);
                                pc = (mem[pos] & 0xff) + ((mem[pos + 1] & 0xff) << 8);
                                if (pc >= 16384 && pc < 32768) {
                                    mem = dataBuffer;
                                    pos = pc + bankOffset;
                                } else {
                                    mem = memory;
                                    pos = pc;
                                }
                                cycles += 6;
                                break;
                            }
                            cycles += 3;
                            pos += 2;
                            break;
                        // pc moves past the operand before the push, so the return address is the
                        // next instruction; the target is then read at pos.
                        case -51:
                            /*  OpCode CALL &nnnn */
                            pc += 2;
                            sp = sp - 2 & 0xffff;
                            memory[sp] = (byte) (pc & 0xff);
                            memory[sp + 1] = (byte) (pc >>> 8);
                            pc = (mem[pos] & 0xff) + ((mem[pos + 1] & 0xff) << 8);
                            if (pc >= 16384 && pc < 32768) {
                                mem = dataBuffer;
                                pos = pc + bankOffset;
                            } else {
                                mem = memory;
                                pos = pc;
                            }
                            cycles += 6;
                            break;
                        // Adds the immediate and the old carry, as ADC A,B does.
                        case -50:
                            /* OpCode ADC A,n  */
                            regA += (mem[pos++] & 0xff) + (flagC != 0 ? 1 : 0);
                            pc++;
                            if (regA >= 256) {
                                flagC = 1;
                                regA -= 256;
                            } else {
                                flagC = 0;
                            }
                            flagZ = regA == 0 ? 1 : 0;
                            flagN = 0;
                            cycles += 2;
                            break;
                        case -49:
                            /*  OpCode RST 08H */
                            sp--;
                            memory[sp--] = (byte) (pc >>> 8);
                            memory[sp] = (byte) (pc & 0xff);
                            pc = 8;
                            mem = memory;
                            pos = 8;
                            cycles += 4;
                            break;
                        // Returns as RET does when carry is clear.
                        case -48:
                            /*  OpCode RET NC */
                            if (flagC == 0) {
                                pc = (memory[sp++] & 0xff) + ((memory[sp++] & 0xff) << 8);
                                if (pc >= 16384 && pc < 32768) {
                                    mem = dataBuffer;
                                    pos = pc + bankOffset;
                                } else {
                                    mem = memory;
                                    pos = pc;
                                }
                                cycles += 5;
                                break;
                            }
                            cycles += 2;
                            break;
                        // The low byte goes into E first, read through the ROM window when sp is
                        // in 0x4000-0x7FFF.
                        case -47:
                            /*  OpCode POP DE */
                            regE = (sp >= 16384 && sp < 32768 ? dataBuffer[bankOffset + sp++] : memory[sp++]) & 0xff;
                            regD = (sp >= 16384 && sp < 32768 ? dataBuffer[bankOffset + sp++] : memory[sp++]) & 0xff;
                            cycles += 3;
                            break;
                        case -46:
                            /*  OpCode JP NC,&xxxx */
                            if (flagC == 0) {
                                pc = (mem[pos] & 0xff) + ((mem[pos + 1] & 0xff) << 8);
                                if (pc >= 16384 && pc < 32768) {
                                    mem = dataBuffer;
                                    pos = pc + bankOffset;
                                } else {
                                    mem = memory;
                                    pos = pc;
                                }
                                cycles += 4;
                                break;
                            }
                            pc += 2;
                            pos += 2;
                            cycles += 3;
                            break;
                        // Calls when carry is clear, with the same order as CALL NZ.
                        case -44:
                            /*  OpCode CALL NC,&xxxx */
                            pc += 2;
                            if (flagC == 0) {
                                sp = sp - 2 & 0xffff;
                                memory[sp] = (byte) (pc & 0xff);
                                memory[sp + 1] = (byte) (pc >>> 8);
                                pc = (mem[pos] & 0xff) + ((mem[pos + 1] & 0xff) << 8);
                                if (pc >= 16384 && pc < 32768) {
                                    mem = dataBuffer;
                                    pos = pc + bankOffset;
                                } else {
                                    mem = memory;
                                    pos = pc;
                                }
                                cycles += 6;
                                break;
                            }
                            cycles += 3;
                            pos += 2;
                            break;
                        case -43:
                            /* OpCode PUSH DE */
                            sp = sp - 2 & 0xffff;
                            memory[sp] = (byte) regE;
                            memory[sp + 1] = (byte) regD;
                            cycles += 4;
                            break;
                        // The immediate is subtracted with the same borrow rules as SUB B.
                        case -42:
                            /* OpCode SUB n */
                            regA -= mem[pos++] & 0xff;
                            pc++;
                            if (regA < 0) {
                                flagC = 1;
                                flagZ = 0;
                                regA += 256;
                            } else {
                                flagC = 0;
                                flagZ = regA == 0 ? 1 : 0;
                            }
                            flagN = 1;
                            cycles += 2;
                            break;
                        case -41:
                            /* OpCode RST 10H */
                            sp--;
                            memory[sp--] = (byte) (pc >>> 8);
                            memory[sp] = (byte) (pc & 0xff);
                            pc = 16;
                            mem = memory;
                            pos = 16;
                            cycles += 4;
                            break;
                        case -40:
                            /* OpCode RET C */
                            if (flagC != 0) {
                                pc = (memory[sp++] & 0xff) + ((memory[sp++] & 0xff) << 8);
                                if (pc >= 16384 && pc < 32768) {
                                    mem = dataBuffer;
                                    pos = pc + bankOffset;
                                } else {
                                    mem = memory;
                                    pos = pc;
                                }
                                cycles += 5;
                                break;
                            }
                            cycles += 2;
                            break;
                        // Returns as RET does; ime is set below so the next end of a first slice
                        // can dispatch again.
                        case -39:
                            /* OpCode RETI */
                            pc = (memory[sp++] & 0xff) + ((memory[sp++] & 0xff) << 8);
                            if (pc >= 16384 && pc < 32768) {
                                mem = dataBuffer;
                                pos = pc + bankOffset;
                            } else {
                                mem = memory;
                                pos = pc;
                            }
                            // ime takes effect at once; no instruction delay is applied.
                            ime = 1;
                            cycles += 4;
                            break;
                        case -38:
                            /* OpCode JP C,&xxxx */
                            if (flagC != 0) {
                                pc = (mem[pos] & 0xff) + ((mem[pos + 1] & 0xff) << 8);
                                if (pc >= 16384 && pc < 32768) {
                                    mem = dataBuffer;
                                    pos = pc + bankOffset;
                                } else {
                                    mem = memory;
                                    pos = pc;
                                }
                                cycles += 4;
                                break;
                            }
                            pc += 2;
                            pos += 2;
                            cycles += 3;
                            break;
                        case -36:
                            /* OpCode CALL C,&xxxx */
                            pc += 2;
                            if (flagC != 0) {
                                sp = sp - 2 & 0xffff;
                                memory[sp] = (byte) (pc & 0xff);
                                memory[sp + 1] = (byte) (pc >>> 8);
                                pc = (mem[pos] & 0xff) + ((mem[pos + 1] & 0xff) << 8);
                                if (pc >= 16384 && pc < 32768) {
                                    mem = dataBuffer;
                                    pos = pc + bankOffset;
                                } else {
                                    mem = memory;
                                    pos = pc;
                                }
                                cycles += 6;
                                break;
                            }
                            cycles += 3;
                            pos += 2;
                            break;
                        // Subtracts the immediate and the old carry, as SBC A,B does.
                        case -34:
                            /* OpCode SBC A,n  */
                            regA -= (mem[pos++] & 0xff) + (flagC != 0 ? 1 : 0);
                            pc++;
                            if (regA < 0) {
                                flagC = 1;
                                regA += 256;
                            } else {
                                flagC = 0;
                            }
                            flagZ = regA == 0 ? 1 : 0;
                            flagN = 1;
                            cycles += 2;
                            break;
                        case -33:
                            /* OpCode RST 18H */
                            sp--;
                            memory[sp--] = (byte) (pc >>> 8);
                            memory[sp] = (byte) (pc & 0xff);
                            pc = 24;
                            mem = memory;
                            pos = 24;
                            cycles += 4;
                            break;
                        // The target is 0xFF00 plus the operand, so it is always 0xFF00-0xFFFF.
                        case -32:
                            {
                                /*  OpCode LDH (n),A  */
                                int addr = 65280 + (mem[pos++] & 0xff);
                                pc++;
                                // Below 0xFF70 the write goes through the register switch; above
                                // it, it is a plain store.
                                if (addr < 65392) {
                                    switch (addr) {
                                        case 65280:
                                            {
                                                int select = regA | 0xcf;
                                                int keys = 0;
                                                if ((select & 0x10) == 0) {
                                                    keys |= directionKeys;
                                                }
                                                if ((select & 0x20) == 0) {
                                                    keys |= buttonKeys;
                                                }
                                                memory[65280] = (byte) (keys ^ select);
                                                break;
                                            }
                                        case 65282:
                                            if ((regA & 1) > 0) {
                                                memory[65295] |= 8;
                                                memory[65281] = -1;
                                                break;
                                            }
                                            memory[65281] = 0;
                                            break;
                                        case 65284:
                                        case 65348:
                                            memory[addr] = 0;
                                            break;
                                        case 65350:
                                            {
                                                int source = regA << 8;
                                                if (source >= 16384 && source < 32768) {
                                                    System.arraycopy(dataBuffer, source + bankOffset, memory, 65024, 160);
                                                    break;
                                                }
                                                System.arraycopy(memory, source, memory, 65024, 160);
                                                break;
                                            }
                                        default:
                                            memory[addr] = (byte) regA;
                                            break;
                                    }
                                } else {
                                    memory[addr] = (byte) regA;
                                }
                                cycles += 3;
                                break;
                            }
                        case -31:
                            /* OpCode POP HL */
                            regL = (sp >= 16384 && sp < 32768 ? dataBuffer[bankOffset + sp++] : memory[sp++]) & 0xff;
                            regH = (sp >= 16384 && sp < 32768 ? dataBuffer[bankOffset + sp++] : memory[sp++]) & 0xff;
                            cycles += 3;
                            break;
                        // Same as LDH (n),A with the low address byte taken from C.
                        case -30:
                            {
                                /* OpCode LD (&FF00+C),A  */
                                int addr = 65280 + regC;
                                if (addr < 65392) {
                                    switch (addr) {
                                        case 65280:
                                            {
                                                int select = regA | 0xcf;
                                                int keys = 0;
                                                if ((select & 0x10) == 0) {
                                                    keys |= directionKeys;
                                                }
                                                if ((select & 0x20) == 0) {
                                                    keys |= buttonKeys;
                                                }
                                                memory[65280] = (byte) (keys ^ select);
                                                break;
                                            }
                                        case 65282:
                                            if ((regA & 1) > 0) {
                                                memory[65295] |= 8;
                                                memory[65281] = -1;
                                                break;
                                            }
                                            memory[65281] = 0;
                                            break;
                                        case 65284:
                                        case 65348:
                                            memory[addr] = 0;
                                            break;
                                        case 65350:
                                            {
                                                int source = regA << 8;
                                                if (source >= 16384 && source < 32768) {
                                                    System.arraycopy(dataBuffer, source + bankOffset, memory, 65024, 160);
                                                    break;
                                                }
                                                System.arraycopy(memory, source, memory, 65024, 160);
                                                break;
                                            }
                                        default:
                                            memory[addr] = (byte) regA;
                                            break;
                                    }
                                } else {
                                    memory[addr] = (byte) regA;
                                }
                                cycles += 3;
                                break;
                            }
                        case -27:
                            /*  OpCode PUSH HL */
                            sp = sp - 2 & 0xffff;
                            memory[sp] = (byte) regL;
                            memory[sp + 1] = (byte) regH;
                            cycles += 4;
                            break;
                        case -26:
                            /*  OpCode AND &xx */
                            regA &= mem[pos++] & 0xff;
                            pc++;
                            flagZ = regA == 0 ? 1 : 0;
                            flagC = 0;
                            flagN = 0;
                            cycles += 2;
                            break;
                        case -25:
                            /* OpCode RST 20H */
                            sp--;
                            memory[sp--] = (byte) (pc >>> 8);
                            memory[sp] = (byte) (pc & 0xff);
                            pc = 32;
                            mem = memory;
                            pos = 32;
                            cycles += 4;
                            break;
                        // The operand is a signed byte. Carry is set when the sum left the range
                        // 0-65535 and was brought back. Example: sp 0xFFF0 plus 0x20 gives
                        // 0x10010, which becomes 0x0010 with carry set. Z and N are cleared.
                        case -24:
                            /* OpCode ADD SP,x */
                            sp += mem[pos++];
                            pc++;
                            if (sp >= 65536) {
                                sp -= 65536;
                                flagC = 1;
                            } else if (sp < 0) {
                                sp += 65536;
                                flagC = 1;
                            } else {
                                flagC = 0;
                            }
                            flagZ = 0;
                            flagN = 0;
                            cycles += 4;
                            break;
                        // Jumps to the address in HL itself, not to a value read from it.
                        case -23:
                            /*  OpCode JP (HL) */
                            pc = regL + (regH << 8);
                            if (pc >= 16384 && pc < 32768) {
                                mem = dataBuffer;
                                pos = pc + bankOffset;
                            } else {
                                mem = memory;
                                pos = pc;
                            }
                            cycles++;
                            break;
                        // The address operand is little-endian; the store goes through the write
                        // map.
                        case -22:
                            {
                                /*  OpCode LD (&nnnn),A */
                                int addr = (mem[pos] & 0xff) + ((mem[pos + 1] & 0xff) << 8);
                                pos += 2;
                                pc += 2;
                                if (addr >= 38912 && addr < 65280 || addr >= 65392) {
                                    memory[addr] = (byte) regA;
                                } else if (addr >= 32768 && addr < 38912) {
                                    if ((memory[addr] & 0xff) != regA) {
                                        memory[addr] = (byte) regA;
                                        dirty[addr - 32768 >>> 4] = true;
                                    }
                                } else if (addr >= 65280) {
                                    switch (addr) {
                                        case 65280:
                                            {
                                                int select = regA | 0xcf;
                                                int keys = 0;
                                                if ((select & 0x10) == 0) {
                                                    keys |= directionKeys;
                                                }
                                                if ((select & 0x20) == 0) {
                                                    keys |= buttonKeys;
                                                }
                                                memory[65280] = (byte) (keys ^ select);
                                                break;
                                            }
                                        case 65282:
                                            if ((regA & 1) > 0) {
                                                memory[65295] |= 8;
                                                memory[65281] = -1;
                                                break;
                                            }
                                            memory[65281] = 0;
                                            break;
                                        case 65284:
                                        case 65348:
                                            memory[addr] = 0;
                                            break;
                                        case 65350:
                                            {
                                                int source = regA << 8;
                                                if (source >= 16384 && source < 32768) {
                                                    System.arraycopy(dataBuffer, source + bankOffset, memory, 65024, 160);
                                                    break;
                                                }
                                                System.arraycopy(memory, source, memory, 65024, 160);
                                                break;
                                            }
                                        default:
                                            memory[addr] = (byte) regA;
                                            break;
                                    }
                                } else if (addr >= 8192 && addr < 32768) {
                                    if (addr < 16384) {
                                        bank = regA & 0x7f;
                                        if (bankCount > bank) {
                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                        }
                                    } else if (addr >= 24576) {
                                        romBankMode = (regA & 1) == 0 ? 1 : 0;
                                    } else if (romBankMode != 0) {
                                        bank = (bank & 0x1f) + ((regA & 3) << 5);
                                        if (bankCount > bank) {
                                            bankOffset = bank <= 1 ? 0 : (bank - 1) * 16384;
                                        }
                                    }
                                }
                                cycles += 4;
                                break;
                            }
                        case -18:
                            /* OpCode XOR &xx */
                            regA ^= mem[pos++] & 0xff;
                            pc++;
                            flagZ = regA == 0 ? 1 : 0;
                            flagC = 0;
                            flagN = 0;
                            cycles += 2;
                            break;
                        case -17:
                            /* OpCode RST 28H */
                            sp--;
                            memory[sp--] = (byte) (pc >>> 8);
                            memory[sp] = (byte) (pc & 0xff);
                            pc = 40;
                            mem = memory;
                            pos = 40;
                            cycles += 4;
                            break;
                        // Reads memory directly, so 0xFF00 returns the value built at its last
                        // write.
                        case -16:
                            /*  OpCode LDH A,(n) */
                            regA = memory[65280 + (mem[pos++] & 0xff)] & 0xff;
                            pc++;
                            cycles += 3;
                            break;
                        // Flags come from the lower byte and A from the upper; only bits 7, 6 and
                        // 4 are used, and ime is not affected.
                        case -15:
                            {
                                /*  OpCode POP AF */
                                byte flags = memory[sp++];
                                flagZ = flags < 0 ? 1 : 0;
                                flagN = (flags & 0x40) > 0 ? 1 : 0;
                                flagC = (flags & 0x10) > 0 ? 1 : 0;
                                regA = memory[sp++] & 0xff;
                                cycles += 3;
                                break;
                            }
                        case -14:
                            /*  OpCode LD A,(&FF00+C) */
                            regA = memory[65280 + regC] & 0xff;
                            cycles += 2;
                            break;
                        // Stops interrupt dispatch; EI, RETI, HALT and STOP set ime again.
                        case -13:
                            /* OpCode DI */
                            ime = 0;
                            cycles++;
                            break;
                        // Only Z, N and C are rebuilt into the flag byte, so its low four bits are
                        // always 0.
                        case -11:
                            /* OpCode PUSH AF */
                            sp = sp - 2 & 0xffff;
                            memory[sp] = (byte) ((flagZ != 0 ? 128 : 0) + (flagN != 0 ? 64 : 0) + (flagC != 0 ? 16 : 0));
                            memory[sp + 1] = (byte) regA;
                            cycles += 4;
                            break;
                        case -10:
                            /* OpCode OR &xx */
                            regA |= mem[pos++] & 0xff;
                            pc++;
                            flagZ = regA == 0 ? 1 : 0;
                            flagC = 0;
                            flagN = 0;
                            cycles += 2;
                            break;
                        case -9:
                            /* OpCode RST 30H */
                            sp--;
                            memory[sp--] = (byte) (pc >>> 8);
                            memory[sp] = (byte) (pc & 0xff);
                            pc = 48;
                            mem = memory;
                            pos = 48;
                            cycles += 4;
                            break;
                        // Same signed add and range check as ADD SP,x, but the result goes to HL
                        // and sp is unchanged.
                        case -8:
                            {
                                /* OpCode LDHL SP,x */
                                int sum = sp + mem[pos++];
                                pc++;
                                if (sum >= 65536) {
                                    sum -= 65536;
                                    flagC = 1;
                                } else if (sum < 0) {
                                    sum += 65536;
                                    flagC = 1;
                                } else {
                                    flagC = 0;
                                }
                                flagZ = 0;
                                regL = sum & 0xff;
                                regH = sum >>> 8;
                                flagN = 0;
                                cycles += 3;
                                break;
                            }
                        // sp takes H:L as it is.
                        case -7:
                            /* OpCode LD SP,HL */
                            sp = regL + (regH << 8);
                            cycles += 2;
                            break;
                        // The address operand is little-endian; 0x4000-0x7FFF reads from the
                        // current bank.
                        case -6:
                            {
                                /*  OpCode LD A,(&nnnn) */
                                int addr = (mem[pos] & 0xff) + ((mem[pos + 1] & 0xff) << 8);
                                pos += 2;
                                pc += 2;
                                regA = (addr >= 16384 && addr < 32768 ? dataBuffer[bankOffset + addr] : memory[addr]) & 0xff;
                                cycles += 4;
                                break;
                            }
                        // ime takes effect at once; the next dispatch check is still the end of a
                        // first slice.
                        case -5:
                            /* OpCode EI */
                            ime = 1;
                            cycles++;
                            break;
                        // Compares with the immediate as unsigned bytes, as CP B does.
                        case -2:
                            {
                                /* OpCode CP &xx */
                                int value = mem[pos++] & 0xff;
                                pc++;
                                flagZ = regA == value ? 1 : 0;
                                flagC = regA < value ? 1 : 0;
                                flagN = 1;
                                cycles += 2;
                                break;
                            }
                        // Pushes pc as the other restarts do and continues at 0x38 in memory.
                        case -1:
                            /*  OpCode RST 38H */
                            sp--;
                            memory[sp--] = (byte) (pc >>> 8);
                            memory[sp] = (byte) (pc & 0xff);
                            pc = 56;
                            mem = memory;
                            pos = 56;
                            cycles += 4;
                            break;
                        default:
                            break;
                    }
                }
                // Each scan line is split into slices ending at 21, 64 and 114 counted cycles. The
                // checks below run only when a slice ends, so interrupts, STAT updates, timers and
                // drawing advance in steps of a slice or a line, not per instruction.
                if (cycles >= cycleLimit) {
                    // cycleLimit itself tells which slice just ended: 21 is the first, 64 the
                    // second, and 114 the end of the line.
                    if (cycleLimit == 21) {
                        // Outside vertical blank the mode bits become 3 and the next slice ends at
                        // 64. In vertical blank the line has only one more slice, up to 114, and
                        // STAT is not touched.
                        if (inVBlank == 0) {
                            memory[65345] |= 3; // mode flag set
                            cycleLimit = 64;
                        } else {
                            cycleLimit = 114;
                        }
                        // Interrupts are checked only here, once per line at the end of the first
                        // slice. pending is the AND of 0xFF0F and 0xFFFF, and the lowest set bit
                        // wins.
                        if (ime != 0) {
                            int pending = memory[65295] & memory[65535];
                            if (pending > 0) {
                                ime = 0;
                                // A halted CPU has pc and pos on the HALT or STOP opcode, so they
                                // are moved past it before the return address is pushed; otherwise
                                // the return would run that opcode again.
                                if (halted != 0) {
                                    pc++;
                                    pos++;
                                    halted = 0;
                                }
                                sp = sp - 2 & 0xffff;
                                memory[sp] = (byte) (pc & 0xff);
                                memory[sp + 1] = (byte) (pc >>> 8);
                                // All handlers start in low memory, so fetching switches to
                                // memory.
                                mem = memory;
                                if ((pending & 1) > 0) {
                                    pc = 64;
                                    pos = 64;
                                    // Bit 0 is known to be set, so subtracting 1 clears exactly
                                    // that bit; the same holds for 2, 4, 8 and 16 below. The
                                    // vectors are 0x40, 0x48, 0x50, 0x58 and 0x60.
                                    memory[65295]--;
                                    continue;
                                }
                                if ((pending & 2) > 0) {
                                    pc = 72;
                                    pos = 72;
                                    memory[65295] -= 2;
                                    continue;
                                }
                                if ((pending & 4) > 0) {
                                    pc = 80;
                                    pos = 80;
                                    memory[65295] -= 4;
                                    continue;
                                }
                                if ((pending & 8) > 0) {
                                    pc = 88;
                                    pos = 88;
                                    memory[65295] -= 8;
                                    continue;
                                }
                                if ((pending & 0x10) > 0) {
                                    pc = 96;
                                    pos = 96;
                                    memory[65295] -= 16;
                                }
                            }
                        }
                        // Both with and without a dispatched interrupt, the rest of the line
                        // bookkeeping waits for the next slice end. cycleLimit has already moved
                        // on, so the next check waits for 64 or 114.
                        continue;
                    }
                    if (cycleLimit == 64) {
                        // Masking with 0x78 sets mode 0 and also clears the coincidence bit 2.
                        // Bits 3-6 are kept, which are the bits tested below as interrupt enables.
                        memory[65345] &= 0x78; // 0111 1000
                        // Bit 3 of STAT asks for the LCD interrupt, bit 1 of 0xFF0F, as mode 0
                        // begins.
                        if ((memory[65345] & 8) > 0) {
                            memory[65295] |= 2;                   //  Set stat
                        }
                        cycleLimit = 114;
                        continue;
                    }
                    // Only reached at the end of the third slice, so line counts whole lines: 144
                    // starts vertical blank and 154 wraps back to 0.
                    if (++line == 144) {
                        try {
                            // A one millisecond sleep once per frame; an interrupt of the sleep is
                            // ignored.
                            Thread.sleep(1L);
                        } catch (InterruptedException ignored) {}
                        // The 0xFF40 byte is signed, so a negative value means bit 7 is set. Only
                        // then are mode 1, the vertical blank request in bit 0 of 0xFF0F and the
                        // optional LCD interrupt raised.
                        if (memory[65344] < 0) {
                            /* CHECK IF DISPLAY ON, ON -> INTERRUPT */
                            if ((memory[65345] & 0x10) > 0) {
                                memory[65295] |= 2;           //  Set stat
                            }
                            // The mode bits are 0 here, since the 64 slice of line 143 masked
                            // them, so the OR gives mode 1. Vertical blank lines have no 64 slice,
                            // so mode 1 stays until the next visible line.
                            memory[65345] |= 1;
                            memory[65295] |= 1;
                        }
                        inVBlank = 1;
                        // A pause only takes effect here, at the start of vertical blank, so saved
                        // state always sits at the same point of a frame. The break leaves the
                        // fetch loop for the outer loop and its wait for keyPressMode.
                        if (!keyPressMode) {
                            break;     // leave the processor loop while paused
                        }
                    } else if (line == 154) {
                        inVBlank = 0;
                        line = 0;
                        // The screen is drawn when frameSkip reaches 7, then frameSkip is set to
                        // 0. Sprites are drawn only on lines of the frame that follows, while
                        // frameSkip is still 0.
                        if (++frameSkip >= 7) {
                            /* REFRESH DISPLAY EVERY SEVENTH FRAME */
                            graphics.drawRGB(frameBuffer, 0, 240, 0, 30, 240, 216, false);
                            canvas.flushGraphics(0, 30, 240, 216);
                            frameSkip = 0;
                            // Palettes are rebuilt only on drawn frames and only while bit 7 of
                            // 0xFF40 is set.
                            if (memory[65344] < 0) {
                                /*  ONLY UPDATE PALETTES IF DISPLAY ENABLED */
                                if (lastPal0 != memory[65352]) {
                                    // Two bits per shade, shade 0 in the lowest bits. Example:
                                    // 0xE4 maps shades 0, 1, 2 and 3 to shades[0], shades[1],
                                    // shades[2] and shades[3]. The byte is sign-extended into
                                    // palette, but four shifts of two use only its low eight bits.
                                    int palette = memory[65352];
                                    for (int shade = 0; shade < 4; shade++) {
                                        spritePalettes[0][shade] = shades[palette & 3];
                                        palette >>>= 2;
                                    }
                                    lastPal0 = memory[65352];
                                }
                                if (lastPal1 != memory[65353]) {
                                    // Same decoding for 0xFF49 into the second row.
                                    int palette = memory[65353];
                                    for (int shade = 0; shade < 4; shade++) {
                                        spritePalettes[1][shade] = shades[palette & 3];
                                        palette >>>= 2;
                                    }
                                    lastPal1 = memory[65353];
                                }
                                // Both remembered tile rows are reset after every refresh on a drawn
                                // frame, whether or not a palette changed.
                                lastWindowRow = -1;
                                lastBackgroundRow = -1;
                            }
                        }
                    }
                    // Runs after line has moved on, so it applies to the new line, including line
                    // 0 after the wrap. For line 144 inVBlank is already set and this is skipped.
                    if (inVBlank == 0) {
                        /*  INCREMENT LCD CONTROLLER MODE */
                        if ((memory[65345] & 0x20) > 0) {
                            memory[65295] |= 2;
                        }
                        // Bit 5 of STAT, tested just above, raises the LCD interrupt; bit 1 of the
                        // mode is then ORed in.
                        memory[65345] |= 2; // mode flag set
                        if (frameSkip == 0) {
                            // Line drawing happens once per visible line and only on the frame
                            // after a draw.
                            renderLine(line);
                        }
                    }
                    // 0xFF45 is masked so it compares as 0-255 with the new line number. Bit 2 of
                    // STAT is set on a match and cleared again by the 0x78 mask at the next 64
                    // slice; bit 6 lets the match raise the LCD interrupt. Vertical blank lines
                    // have no 64 slice, so a match made then stays set until the next visible
                    // line.
                    if ((memory[65349] & 0xff) == line) {
                        memory[65345] |= 4;  //CONTROL COINCIDENCE FLAG
                        /*  DOES THE LCD CONTROLLER COINCIDENCE FLAG GENERATE AN INTERRUPT ? */
                        if ((memory[65345] & 0x40) > 0) {
                            memory[65295] |= 2;  //  Set stat
                        }
                    }
                    // 0xFF44 gets the new line number each line, so writes from the program that
                    // reset it last only until the next line end.
                    memory[65348] = (byte) line;
                    // Timers move once per line, by the total count of that line, and stay frozen
                    // while halted.
                    if (halted == 0) {
                        /*  UPDATE TIMER COUNTER */
                        byte timerControl = memory[65287];
                        // Bit 2 of 0xFF07 enables the counter, and its low two bits pick a shift
                        // from timerShifts. Example: select 1 gives shift 2, so elapsed 117 adds 29
                        // to 0xFF05 and keeps 1 in timerCycles.
                        if ((timerControl & 4) > 0) {
                            int clockSelect = timerControl & 3;
                            int elapsed = timerCycles + cycles;
                            int shift = timerShifts[clockSelect];
                            int counter = (memory[65285] & 0xff) + (elapsed >>> shift);
                            timerCycles = elapsed & (1 << shift) - 1;
                            // On overflow the counter restarts from 0xFF06 plus the excess, and
                            // bit 2 of 0xFF0F is raised. The byte cast keeps only the low eight
                            // bits, so the sign of the 0xFF06 byte makes no difference.
                            if (counter > 255) {
                                memory[65285] = (byte) (memory[65286] + counter - 256);
                                memory[65295] |= 4;  //  Set Timer Interrupt
                            } else {
                                memory[65285] = (byte) counter;
                            }
                        }
                        /*  UPDATE DIVIDE REGISTER */
                        int elapsed = divCycles + cycles;
                        memory[65284] += elapsed >>> 6;
                        divCycles = elapsed & 0x3f;
                    }
                    // The next line's count starts at 6, not 0, and any cycles past the limit are
                    // dropped. The first slice of each line therefore runs 15 cycles.
                    cycles = 6;
                    cycleLimit = 21;
                }
            }
        }
        // Reached only when the outer check finds running false after a pause break. The
        // return in the wait loop leaves run without passing here.
        executing = false;
    }

    public void handleKey(int keyCode) {

        // Keys are ignored until initialized is set; after that, keyPressMode chooses between the
        // game pad and the pause menu.
        if(!initialized) { return; }

        if(keyPressMode) {

            switch(keyCode) {

            case Canvas.KEY_STAR:
            case -5:
                // Button bits are 8 = star/-5, 4 = key 7, 2 = pound and 1 = key 9. Direction bits
                // are 8 = key 8/-2, 4 = keys 1, 2/-1, 2 = key 4/-3 and 1 = keys 5, 6/-4.
                // releaseKey clears the same bits and drawKeypadHelp labels the same keys, so all
                // three must change together.
                buttonKeys |= 8;
                // Each press also sets bit 4 of 0xFF0F, the Game Boy interrupt-flag register,
                // which requests the joypad interrupt. releaseKey does the same on release.
                memory[0xFF0F] |= 0x10;
                break;

            case Canvas.KEY_POUND:
                buttonKeys |= 2;
                memory[0xFF0F] |= 0x10;
                break;

            case Canvas.KEY_NUM5:
            case -4:
            case Canvas.KEY_NUM6:
                directionKeys |= 1;
                memory[0xFF0F] |= 0x10;
                break;

            case Canvas.KEY_NUM1:
            case -1:
            case Canvas.KEY_NUM2:
                directionKeys |= 4;
                memory[0xFF0F] |= 0x10;
                break;

            case -3:
            case Canvas.KEY_NUM4:
                directionKeys |= 2;
                memory[0xFF0F] |= 0x10;
                break;

            case Canvas.KEY_NUM9:
                buttonKeys |= 1;
                memory[0xFF0F] |= 0x10;
                break;

            case Canvas.KEY_NUM7:
                buttonKeys |= 4;
                memory[0xFF0F] |= 0x10;
                break;

            case Canvas.KEY_NUM8:
            case -2:
                directionKeys |= 8;
                memory[0xFF0F] |= 0x10;
                break;

            case -7:

                pause();
                // Value 1 highlights "否", so the dialog opens with No selected.
                this.menuState = 0x01;

                final Graphics g1 = canvas.currentGraphics();
                drawHelpPrompt(g1);
                drawQuitDialog(g1);

                canvas.flushGraphics();

                break;

            case -6:
                pause();
                this.menuState = 0x10;

                // Clearing the captions makes drawArchiveList read every slot again the next time
                // the list is shown.
                this.recordTexts[0] = "";
                this.recordTexts[1] = "";
                this.recordTexts[2] = "";

                final Graphics g = canvas.currentGraphics();
                drawHelpPrompt(g);
                drawBottomMenu(g);

                canvas.flushGraphics();

                // Only this menu entry records the time since the last tick.
                this.elapsedMillis = System.currentTimeMillis() - this.lastTickTime;

                break;

            default:
                // Nothing.
            }
        }
        else {

            switch(keyCode) {
            case -5:

                // 0 means Yes is highlighted in the quit dialog; 1 means No.
                if(this.menuState == 0) {

                    canvas.restart();
                    // The MIDlet ends without destroyApp, so the emulation thread is stopped here.
                    halt();

                }
                else if(this.menuState == 1) {

                    resume();

                }
                else {

                    final Graphics g = canvas.currentGraphics();

                    // Bits 4-7 hold the bottom menu item, 1..4. Bits 8-11 and 12-15 hold the
                    // 1-based highlighted save or load record, and are 0 while that list is
                    // closed.
                    final int menuButton = (this.menuState & 0x000000f0) >>> 4;

                    if(menuButton == 1) {

                        final int selected = (this.menuState & 0x00000f00) >>> 8;

                        // The first confirm only opens the list with record 1 highlighted; the
                        // next confirm writes the highlighted slot.
                        if(selected == 0) {
                            this.menuState |= 1 << 8;

                            drawArchiveList(g, 0);

                        }
                        else {

                            this.recordTexts[selected - 1] = saveSlot(selected - 1);

                            drawArchiveList(g, selected - 1);
                        }

                    }
                    else if(menuButton == 2) {

                        final int selected = (this.menuState & 0x0000f000) >>> 12;

                        if(selected != 0) {

                            loadSlot(selected-1, false);

                            resume();

                            // Returning here skips the flushGraphics below.
                            break;
                        }
                        else {
                            this.menuState |= 1 << 12;

                            drawArchiveList(g, 0);
                        }

                    }
                    else if(menuButton == 3) {

                        drawKeypadHelp(g);

                    }
                    else if(menuButton == 4) {

                        drawAboutScreen(g);

                    }

                    canvas.flushGraphics();

                }

                break;

            case -3:

                if(this.menuState == 1) {

                    final Graphics g = canvas.currentGraphics();
                    this.menuState = 0;
                    drawQuitDialog(g);
                    canvas.flushGraphics();

                }
                else if((this.menuState & 0x000000f0) > (1 << 4)) {

                    final Graphics g = canvas.currentGraphics();
                    // Keeping only the low byte closes any open record list before moving to
                    // another item.
                    this.menuState &= 0xff;
                    this.menuState -= (1 << 4);
                    drawHelpPrompt(g);
                    drawBottomMenu(g);
                    canvas.flushGraphics();
                }

                break;

            case -1:

                // Record values are 1-based, but drawArchiveList takes a 0-based index. Moving up
                // from record 3 therefore draws index 1 and stores 2.
                final int archiveRecord = (this.menuState & 0x00000f00) >>> (4 * 2);

                if(archiveRecord > 1) {

                    final Graphics g = canvas.currentGraphics();
                    drawArchiveList(g, archiveRecord - 2);
                    this.menuState -= (1 << (4 * 2));
                    canvas.flushGraphics();

                }
                else {

                    final int loadArchiveRecord = (this.menuState & 0x0000f000) >>> (4 * 3);

                    if(loadArchiveRecord > 1) {

                        final Graphics g = canvas.currentGraphics();
                        drawArchiveList(g, loadArchiveRecord - 2);
                        this.menuState -= (1 << (4 * 3));
                        canvas.flushGraphics();

                    }
                }

                break;

            case -4:

                if(this.menuState == 0) {

                    final Graphics g = canvas.currentGraphics();
                    this.menuState = 1;
                    drawQuitDialog(g);
                    canvas.flushGraphics();

                }
                else if(this.menuState > 1 && (this.menuState & 0x000000f0) < (4 << 4)) {

                    final Graphics g = canvas.currentGraphics();
                    this.menuState &= 0xff;
                    this.menuState += (1 << 4);
                    drawHelpPrompt(g);
                    drawBottomMenu(g);
                    canvas.flushGraphics();
                }

                break;

            case -2:

                final int theArchiveRecord = (this.menuState & 0x00000f00) >>> (4 * 2);

                // Values stop at 3, one per slot. Moving down from record 1 draws index 1 and
                // stores 2.
                if(theArchiveRecord > 0 && theArchiveRecord < 3) {

                    final Graphics g = canvas.currentGraphics();
                    drawArchiveList(g, theArchiveRecord);
                    this.menuState += (1 << (4 * 2));
                    canvas.flushGraphics();
                }
                else {

                    final int loadArchiveRecord = (this.menuState & 0x0000f000) >>> (4 * 3);

                    if(loadArchiveRecord > 0 && loadArchiveRecord < 3) {

                        final Graphics g = canvas.currentGraphics();
                        drawArchiveList(g, loadArchiveRecord);
                        this.menuState += (1 << (4 * 3));
                        canvas.flushGraphics();
                    }
                }

                break;

            case -7:
            case -6:
                resume();
                break;

            default:
                // Do nothing.
            }
        }
    }

    public void releaseKey(final int keyCode) {

        // Releases are dropped while executing is false.
        if(!executing) { return; }

        switch(keyCode) {

        case Canvas.KEY_STAR:
        case -5:
            // Each mask is the 4-bit complement of the bit set on press; for example, 0x07 clears
            // bit 8.
            buttonKeys &= 0x07;
            memory[0xFF0F] |= 0x10;
            break;

        case Canvas.KEY_NUM1:
        case -1:
        case Canvas.KEY_NUM2:
            directionKeys &= 0x0b;
            memory[0xFF0F] |= 0x10;
            break;

        case Canvas.KEY_NUM9:
            buttonKeys &= 0x0e;
            memory[0xFF0F] |= 0x10;
            break;

        case Canvas.KEY_NUM7:
            buttonKeys &= 0x0b;
            memory[0xFF0F] |= 0x10;
            break;

        case Canvas.KEY_POUND:
            buttonKeys &= 0x0d;
            memory[0xFF0F] |= 0x10;
            break;

        case Canvas.KEY_NUM4:
        case -3:
            directionKeys &= 0x0d;
            memory[0xFF0F] |= 0x10;
            break;

        case Canvas.KEY_NUM6:
        case -4:
        case Canvas.KEY_NUM5:
            directionKeys &= 0x0e;
            memory[0xFF0F] |= 0x10;
            break;

        case Canvas.KEY_NUM8:
        case -2:
            directionKeys &= 0x07;
            memory[0xFF0F] |= 0x10;
            break;
        default:
            // Do Nothing.
        }
    }

    /**
     * 绘画菜单背景与操作提示
     */
    private void drawHelpPrompt(final Graphics g) {

        final Font font = g.getFont();

        g.setColor(0xffffff);

        // Fill order matters. The white panel covers y 30-245, then the black bar repaints y
        // 216-245, where the menu row or quit dialog text sits at y 218. All positions assume a
        // 240-pixel-wide screen.
        g.fillRect(0, 30, 240, 216);

        g.drawImage(this.backImg, (240 - this.backImg.getWidth()) / 2, 50, Graphics.TOP | Graphics.LEFT);

        g.setColor(0x999999);

        g.drawString("请用方向和确定键操作", (240 - font.stringWidth("请用方向和确定键操作")) / 2, 140, Graphics.TOP | Graphics.LEFT);

        g.setColor(0);

        g.fillRect(0, 216, 240, 30);

    }

    /**
     * 绘画菜单选项
     */
    private void drawBottomMenu(final Graphics g) {

        final int menuButton = (this.menuState & 0x000000f0) >>> 4;

        if(menuButton == 1) {
            g.setColor(0xffffff);
        }
        else {
            g.setColor(0x7f7f7f);
        }

        g.drawString("存档", 5, 218, Graphics.TOP | Graphics.LEFT);

        if(menuButton == 2) {
            g.setColor(0xffffff);
        }
        else {
            g.setColor(0x7f7f7f);
        }

        g.drawString("读档", 50, 218, Graphics.TOP | Graphics.LEFT);

        if(menuButton == 3) {
            g.setColor(0xffffff);
        }
        else {
            g.setColor(0x7f7f7f);
        }

        g.drawString("键盘", 95, 218, Graphics.TOP | Graphics.LEFT);

        if(menuButton == 4) {
            g.setColor(0xffffff);
        }
        else {
            g.setColor(0x7f7f7f);
        }

        g.drawString("关于", 140, 218, Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Renders the exit prompt.
     */
    private void drawQuitDialog(final Graphics g) {

        final Font font = g.getFont();

        if(this.menuState == 0) {
            g.setColor(0xffffff);
        }
        else {
            g.setColor(0x7f7f7f);
        }

        g.drawString("是", 10, 218, Graphics.TOP | Graphics.LEFT);

        g.setColor(0x7f7f7f);

        g.drawString("退出游戏？", (240 - font.stringWidth("退出游戏？")) / 2, 218, Graphics.TOP | Graphics.LEFT);

        if(this.menuState == 1) {
            g.setColor(0xffffff);
        }
        else {
            g.setColor(0x7f7f7f);
        }

        g.drawString("否", 240 - font.stringWidth("否") - 10, 218, Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Renders the About screen.
     */
    private void drawAboutScreen(final Graphics g) {

        g.setColor(0xffffff);

        g.fillRect(0, 30, 240, 186);

        g.setColor(0x000000);

        g.drawString("MGB", 5, 30 + 5, Graphics.TOP | Graphics.LEFT);

        g.drawString("版本：1.0.0.1", 5, 30 + 30, Graphics.TOP | Graphics.LEFT);

        g.drawString("更多游戏下载请到", 5, 30 + 55, Graphics.TOP | Graphics.LEFT);

        g.drawString("www.games.example", 5, 30 + 85, Graphics.TOP | Graphics.LEFT);

        g.drawString("MGB 让你在JAVA手机上", 5, 30 + 115, Graphics.TOP | Graphics.LEFT);

        g.drawString("享受专业级的GB游戏！", 5, 30 + 140, Graphics.TOP | Graphics.LEFT);

    }

    /**
     * 绘画键盘提示
     */
    private void drawKeypadHelp(final Graphics g) {

        final int xOffset = 75;
        final int yOffset = 58;

        g.setColor(0xffffff);

        g.fillRect(0, 30, 240, 186);

        g.setColor(0x7f7f7f);

        for(int i = 0; i < 12; i++) {
            g.drawRect(xOffset + (i % 3) * 30, 20 + yOffset + (i / 3) * 20, 30, 20);
        }

        g.setColor(0x000000);

        // Digits fill the first three rows left to right. Key 5 (i = 5) lands at x 75+10+30 = 115,
        // y 20+58+20 = 98.
        for(int i = 1; i < 10; i++) {
            g.drawString(i + "", xOffset + 10 + ((i-1) % 3) * 30, 20 + yOffset + ((i-1)/3) * 20, Graphics.TOP | Graphics.LEFT);
        }

        // Star and pound sit in the fourth row, y 58+80 = 138, beside the empty middle cell.
        g.drawString("*", xOffset + 10, yOffset + 80, Graphics.TOP | Graphics.LEFT);
        g.drawString("#", xOffset + 70, yOffset + 80, Graphics.TOP | Graphics.LEFT);

        // 各按键对应的游戏操作标注
        g.drawLine(xOffset + 45, yOffset + 23, xOffset + 45, yOffset + 14);
        g.drawString("上", xOffset + 35, yOffset - 5, Graphics.TOP | Graphics.LEFT);

        g.drawLine(xOffset + 45, yOffset + 80 - 3, xOffset + 45, yOffset + 106);
        g.drawString("下", xOffset + 35, yOffset + 80 + 24, Graphics.TOP | Graphics.LEFT);

        g.drawLine(xOffset + 3, yOffset + 50 , xOffset - 6, yOffset + 50);
        g.drawString("左", xOffset - 35, yOffset + 50 - 15, Graphics.TOP | Graphics.LEFT);

        g.drawLine(xOffset + 45, yOffset + 40, xOffset + 45, yOffset + 43);
        g.drawLine(xOffset + 75, yOffset + 40, xOffset + 75, yOffset + 43);
        g.drawLine(xOffset + 45, yOffset + 40, xOffset + 96, yOffset + 40);
        g.drawString("右", xOffset + 98, yOffset + 40 - 7, Graphics.TOP | Graphics.LEFT);

        g.drawLine(xOffset + 3, yOffset + 70 , xOffset - 6, yOffset + 70);
        g.drawString("选择", xOffset - 55, yOffset + 70 - 15, Graphics.TOP | Graphics.LEFT);

        g.drawLine(xOffset + 3, yOffset + 90 , xOffset - 6, yOffset + 90);
        g.drawString("开始", xOffset - 55, yOffset + 90 - 10, Graphics.TOP | Graphics.LEFT);

        g.drawLine(xOffset + 87, yOffset + 70 , xOffset + 96, yOffset + 70);
        g.drawString("A", xOffset + 98, yOffset + 70 - 10, Graphics.TOP | Graphics.LEFT);

        g.drawLine(xOffset + 87, yOffset + 90 , xOffset + 96, yOffset + 90);
        g.drawString("B", xOffset + 98, yOffset + 90 - 10, Graphics.TOP | Graphics.LEFT);

    }

    /**
     * 绘画存档记录列表，并高亮选中的记录
     */
    private void drawArchiveList(final Graphics g, final int selectedRecord) {

        g.setColor(0xffffff);

        g.fillRect(0, 30, 240, 186);

        g.setColor(0x0000);

        // selectedRecord must be 0..2. The bar starts at y 35 + 30 per record, one pixel below
        // that record's text.
        g.fillRect(5, 35 + selectedRecord * 30, 230, 20);

        for(int i = 0; i < 3; i++) {

            if(i == selectedRecord) {
                g.setColor(0xffffff);
            }
            else {
                g.setColor(0x999999);
            }

            // This is a reference comparison, so only the literal "" counts as unread. A slot
            // still holding that reference after loadSlot is drawn as empty and read again on
            // every redraw.
            if(this.recordTexts[i] == "") {
                this.recordTexts[i] = loadSlot(i, true);
            }

            if(this.recordTexts[i] == "") {
                g.drawString("纪 录 " + (i+1) + " (无)", 10, 34 + i * 30, Graphics.TOP | Graphics.LEFT);
            }
            else {
                g.drawString(this.recordTexts[i], 10, 34 + i * 30, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // Renders one emulated scan line (background, window, sprites) into the scaled frame buffer
    private static void renderLine(int line) {
        int lcdControl=memory[65344]&0xff;
        if(lcdControl>=128){
            if((lcdControl&1)>0){
                int scrollX=memory[65347]&0xff;
                int y=(memory[65346]&0xff)+line;
                // Vertical scroll wraps within the 256-line map.
                if(y>=256){
                    y-=256;
                }
                int tileRow=y>>>3;
                // The decoded strip is rebuilt only when the tile row changes; other lines of the
                // same row reuse it.
                if(tileRow!=lastBackgroundRow){
                    int mapBase=(lcdControl&8)==0 ? 38912 : 39936;
                    lastBackgroundRow=tileRow;
                    boolean signedTiles=(lcdControl&0x10)==0;
                    int rowStart=tileRow*32;
                    int mapIndex=rowStart+(scrollX>>>3);
                    int rowEnd=rowStart+32;
                    for(int col=0;col<21;col++){
                        int tile=memory[mapBase+mapIndex++]&0xff;
                        // In this mode indices below 128 select cache slots 256 to 383, so every
                        // tile number has its own slot.
                        if(signedTiles && tile<128){
                            tile+=256;
                        }
                        updateTile(tile);
                        int src=tile*96;
                        int dst=col*12;
                        for(int row=0;row<8;row++){
                            System.arraycopy(tileCache, src+row*12, backgroundTiles, dst, 12);
                            // 252 is one strip row: 21 tiles of 12 scaled pixels, one more tile
                            // than 240 needs so a fine scroll still fills the row.
                            dst+=252;
                        }
                        // wrap around the 32-tile map row
                        if(mapIndex==rowEnd){
                            mapIndex-=32;
                        }
                    }
                }
                // Lines are scaled by 3/2 to fill 216 rows: even lines take two rows, odd lines
                // one, so line 1 maps to row 2 and line 2 to row 3.
                int screenRow=line+((line+1)>>>1);
                int fineX=scrollX&7;
                // Fine scroll is scaled like a column, so 7 pixels become an offset of 11.
                int offsetX=fineX+((fineX+1)>>>1);
                System.arraycopy(backgroundTiles, offsetX+(y&7)*252, frameBuffer, screenRow*240, 240);
                if((line&1)==0){
                    System.arraycopy(backgroundTiles, offsetX+(y&7)*252, frameBuffer, (screenRow+1)*240, 240);
                }
            }
            if((lcdControl&0x20)>0){
                int windowX=(memory[65355]&0xff)-7;
                int windowLine=line-(memory[65354]&0xff);
                if(windowLine>=0 && windowX<160){
                    int tileRow=windowLine>>>3;
                    if(tileRow!=lastWindowRow){
                        int mapBase=(lcdControl&0x40)==0 ? 38912 : 39936;
                        lastWindowRow=tileRow;
                        boolean signedTiles=(lcdControl&0x10)==0;
                        int rowStart=tileRow*32;
                        int mapIndex=rowStart;
                        int rowEnd=rowStart+32;
                        for(int col=0;col<21;col++){
                            int tile=memory[mapBase+mapIndex++]&0xff;
                            if(signedTiles && tile<128){
                                tile+=256;
                            }
                            updateTile(tile);
                            int src=tile*96;
                            int dst=col*12;
                            for(int row=0;row<8;row++){
                                System.arraycopy(tileCache, src+row*12, windowTiles, dst, 12);
                                dst+=252;
                            }
                            if(mapIndex==rowEnd){
                                mapIndex-=32;
                            }
                        }
                    }
                    int screenRow=line+((line+1)>>>1);
                    // A negative window position skips that many scaled columns of the strip
                    // instead of shifting the destination.
                    if(windowX<0){
                        int shift=-windowX;
                        int offsetX=shift+((shift+1)>>>1);
                        System.arraycopy(windowTiles, (windowLine&7)*252+offsetX, frameBuffer, screenRow*240, 240);
                        if((line&1)==0){
                            System.arraycopy(windowTiles, (windowLine&7)*252+offsetX, frameBuffer, (screenRow+1)*240, 240);
                        }
                    }else{
                        int offsetX=windowX+((windowX+1)>>>1);
                        System.arraycopy(windowTiles, (windowLine&7)*252, frameBuffer, screenRow*240+offsetX, 240-offsetX);
                        if((line&1)==0){
                            System.arraycopy(windowTiles, (windowLine&7)*252, frameBuffer, (screenRow+1)*240+offsetX, 240-offsetX);
                        }
                    }
                }
            }
            if((lcdControl&2)>0){
                for(int sprite=0;sprite<40;sprite++){
                    int address=65024+sprite*4;
                    int spriteY=memory[address]&0xff;
                    // Sprite Y carries a 16-line offset, which drawSprite removes before matching
                    // the current line.
                    if(spriteY>=line && spriteY<line+16){
                        int spriteX=memory[address+1]&0xff;
                        if(spriteX>0 && spriteX<168){
                            byte attributes=memory[address+3];
                            boolean flipY=(attributes&0x40)>0;
                            int tile=memory[address+2]&0xff;
                            // 8x16 sprites use two consecutive tiles
                            if((lcdControl&4)>0){
                                // Vertical flip swaps which half of the tile pair is drawn on top.
                                if(flipY){
                                    drawSprite(tile|1, spriteX, spriteY, attributes);
                                    drawSprite(tile&0xfe, spriteX, spriteY+8, attributes);
                                }else{
                                    drawSprite(tile|1, spriteX, spriteY+8, attributes);
                                    drawSprite(tile&0xfe, spriteX, spriteY, attributes);
                                }
                            }else{
                                drawSprite(tile, spriteX, spriteY, attributes);
                            }
                        }
                    }
                }
            }
        }
    }
    
    // Draws the row of an 8x8 sprite tile that falls on the current scan line
    private static void drawSprite(int tile, int x, int y, int attributes) {
        int paletteIndex=attributes>>>4&1;
        boolean flipX=(attributes&0x20)>0;
        boolean flipY=(attributes&0x40)>0;
        // The attribute byte is sign-extended, so a set top bit reads as negative.
        boolean behindBackground=attributes<0;
        int address=32768+tile*16;
        y-=16;
        x-=8;
        int row=0;
        while(row<8){
            int lineY=y+(flipY ? 7-row : row);
            if(lineY!=(memory[65348]&0xff)){
                address+=2;
                row++;
                continue;
            }
            int low=memory[address];
            int high=memory[address+1];
            int rowOffset=(lineY+((lineY+1)>>>1))*240;
            // The lowest bit is the rightmost pixel, so bits are consumed from pixel 7 down to
            // pixel 0.
            for(int bit=7;bit>=0;bit--){
                int pixelX=x+(flipX ? 7-bit : bit);
                if(pixelX>=0 && pixelX<160){
                    int column=pixelX+((pixelX+1)>>>1);
                    // Colour index 0 is never drawn, and background-priority sprites only cover
                    // pixels showing background colour 0.
                    if((!behindBackground || frameBuffer[rowOffset+column]==palette[0]) && ((low&1)==1 || (high&1)==1)){
                        int color=spritePalettes[paletteIndex][(low&1)+((high&1)<<1)];
                        frameBuffer[rowOffset+column]=color;
                        if((pixelX&1)==0){
                            frameBuffer[rowOffset+column+1]=color;
                        }
                        if((lineY&1)==0){
                            frameBuffer[rowOffset+240+column]=color;
                            if((pixelX&1)==0){
                                frameBuffer[rowOffset+240+column+1]=color;
                            }
                        }
                    }
                }
                low>>>=1;
                high>>>=1;
            }
            // Only the one row on the current line is drawn.
            break;
        }
    }
    
    // Decodes a tile into the tile cache when it or the palette has changed
    private static void updateTile(int tile) {
        int low=0;
        int high=0;
        if(lastPaletteValue!=memory[65351]){
            lastPaletteValue=low=memory[65351];
            for(int k=0;k<4;k++){
                palette[k]=shades[low&3];
                low>>>=2;
            }
        }
        // Tags and the palette value are both sign-extended bytes, so the comparison stays
        // consistent.
        if(tilePaletteTag[tile]!=lastPaletteValue){
            tilePaletteTag[tile]=memory[65351];
            dirty[tile]=true;
        }
        if(dirty[tile]){
            int address=32768+(tile<<4);
            int base=tile*96;
            int pos=0;
            for(int pixel=0;pixel<64;pixel++){
                if((pixel&7)==0){
                    low=memory[address];
                    high=memory[address+1];
                    address+=2;
                }
                // The top bit is the leftmost pixel; the low byte gives bit 0 of the colour index
                // and the high byte bit 1.
                int color=palette[((low&0x80)>>>7)+((high&0x80)>>>6)];
                tileCache[base+pos++]=color;
                // Even pixels are doubled, so 8 pixels become 12 and each tile fills 96 entries.
                if((pixel&1)==0){
                    tileCache[base+pos++]=color;
                }
                low<<=1;
                high<<=1;
            }
            dirty[tile]=false;
        }
    }
    
    /**
     * Rendering must not run after this until initBuffers is called again.
     */
    private void freeBuffers() {
        palette=null;
        spritePalettes=null;
        shades=null;
        tileCache=null;
        frameBuffer=null;
        backgroundTiles=null;
        windowTiles=null;
        dirty=null;
        tilePaletteTag=null;
    }
    
    private void initBuffers() {
        palette=new int[4];
        spritePalettes=new int[2][4];
        shades=new int[4];
        for(int i=0;i<4;i++){
            // 65793 repeats one byte in all three channels: shade 0 is 255 per channel, shade 3 is
            // 0.
            shades[i]=(3-i)*85*65793;
        }
        // 384 tiles of 96 entries; the frame buffer is 240 by 216.
        tileCache=new int[36864];
        frameBuffer=new int[51840];
        backgroundTiles=new int[2016];
        windowTiles=new int[2016];
        dirty=new boolean[384];
        tilePaletteTag=new byte[384];
        for(int i=0;i<384;i++){
            dirty[i]=false;
            tilePaletteTag[i]=0;
        }
    }
    
    private void drawTitle(){
        title="";
        // The title is at most 16 bytes and ends at the first zero byte.
        for(int i=308;i<=323;i++){
            if(memory[i]==0) break;
            title+=(char)memory[i];
        }
        
        Graphics g=canvas.currentGraphics();
        
        g.setColor(0x323232);
        g.fillRect(0, 0, 240, 320);
        
        g.setColor(0xffffff);
        g.drawString(title, 10, 2, Graphics.TOP|Graphics.LEFT);
        
        g.setColor(0x666666);
        for(int j=0; j<70;j++){
            g.drawLine(0, 250+j, 240, 250+j);
            g.setColor(0x666666-j*0x010101);
        }
        
        g.drawImage(bannerImg, 10, 260, Graphics.TOP|Graphics.LEFT);
        g.drawImage(imgBuffer, 185, 260, Graphics.TOP|Graphics.LEFT);
        
        g.setColor(0x7f7f7f);
        String copy="www.games.example";
        g.drawString(copy, (240-g.getFont().stringWidth(copy))/2, 280, Graphics.TOP|Graphics.LEFT);
        
        canvas.flushGraphics();
        
        // Later drawing is limited to the 216-row game area under the title.
        g.setClip(0, 30, 240, 216);
        canvas.flushGraphics();
    }
    
    private void showSplash(){
        Graphics g=canvas.currentGraphics();
        
        try{
            backImg=Image.createImage("/b");
            bannerImg=Image.createImage("/c");
            imgBuffer=Image.createImage("/d");
        }catch (IOException ioe){}
        
        int logoH=160;
        
        g.setColor(0x323232);
        g.fillRect(0, 0, 240, 320);
        
        g.setColor(0xffffff);
        g.fillRoundRect(10, 5, 220, 310, 20, 20);
        
        g.setColor(0xcccccc);
        g.fillRect(20, 30, 200, logoH+10);
        
        g.drawArc(20, logoH+50, 70, 70, 0, 360);
        g.fillRect(23, logoH+73, 64, 22);
        g.fillRect(44, logoH+54, 22, 64);
        g.fillArc(185, logoH+65, 25, 25, 0, 360);
        g.fillArc(150, logoH+65, 25, 25, 0, 360);
        g.fillArc(95, 290, 15, 15, 0, 360);
        g.fillArc(138, 290, 15, 15, 0, 360);
        
        g.drawImage(backImg, (240-backImg.getWidth())/2, 50, Graphics.TOP|Graphics.LEFT);
        
        canvas.flushGraphics();
    }
    
    private void drawLoading(int pos) {
        Graphics g=canvas.currentGraphics();
        
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        
        int logoH=160;
        
        g.drawString("正在加载游戏...", 22, logoH-18, Graphics.TOP|Graphics.LEFT);
        g.drawRect(25, logoH, 190, 15);
        
        if(pos>0){
            for(int i=0;i<5;i++){
                // The middle strip is black and the outer strips lightest, which shades the bar.
                g.setColor(Math.abs(i-2)*0x666666);
                // The width grows to 185 when pos reaches dataSize.
                g.fillRect(27, logoH+3+i*2, pos*185/dataSize, 2);
            }
        }
        canvas.flushGraphics();
    }
}
