import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The demo cartridge that the MIDlet ships as its game, and the packer that turns it into the
 * resources /0../9. Run from the project's root: java tools/DemoCart.java src/main/resources
 *
 * The program is written below as Game Boy machine code, one instruction a line with its
 * mnemonic beside the bytes. It draws a checked background and a ball sprite, moves the ball with
 * the direction keys, scrolls the background with A and B, swaps the ball's palette with Select,
 * shows or hides a window with Start, and counts timer interrupts in hex on the window.
 */
public class DemoCart {

    static final int ROM_SIZE = 131072;    // 8 banks of 16 KiB, MBC1
    static final int PIECES = 10;
    /**
     * 10 × 11967 = 119670 bytes, so the runs must take 131072 + 38 - 119670 = 11440 bytes out of
     * the stream.
     */
    static final int PIECE_SIZE = 11967;   // the loader takes 11957 to 11977 bytes a piece

    static byte[] rom = new byte[ROM_SIZE];
    static int at;
    static Map<String, Integer> labels = new HashMap<>();
    /**
     * Each fixup is {operand offset, label, relative?}, resolved at the end of program(), so a
     * label may be used before it is defined.
     */
    static List<Object[]> fixups = new ArrayList<>();

    // One instruction; asm is what it reads as, bytes what it assembles to.
    static void op(String asm, int... bytes) {
        for (int b : bytes) {
            rom[at++] = (byte) b;
        }
    }

    static void label(String name) {
        labels.put(name, at);
    }

    // JR with an 8-bit offset to a label.
    static void jr(String asm, int opcode, String target) {
        op(asm, opcode, 0);
        fixups.add(new Object[] {at - 1, target, true});
    }

    // An instruction whose operand is a label's address: JP, CALL, LD rr,nn.
    static void jp(String asm, int opcode, String target) {
        op(asm, opcode, 0, 0);
        fixups.add(new Object[] {at - 2, target, false});
    }

    // Eight rows of eight colours 0-3 ('.' is 0) to the Game Boy's two bytes a row.
    static void tile(int address, String... rows) {
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                char c = rows[y].charAt(x);
                int colour = c == '.' ? 0 : c - '0';
                // Low bit plane in the row's first byte, high bit plane in the second. |= relies
                // on zeroed bytes, so writing a tile twice mixes the two.
                rom[address + y * 2] |= (byte) ((colour & 1) << (7 - x));
                rom[address + y * 2 + 1] |= (byte) ((colour >> 1) << (7 - x));
            }
        }
    }

    // 3x5 hex digits, rows top to bottom, drawn in colour 3 as tiles 16-31.
    static final String[] DIGITS = {
        "111101101101111", "010110010010111", "111001111100111", "111001111001111",
        "101101111001001", "111100111001111", "111100111101111", "111001001001001",
        "111101111101111", "111101111001111", "111101111101101", "110101110101110",
        "111100100100111", "110101101101110", "111100111100111", "111100111100100"};

    static void program() {
        // at jumps to fixed addresses: the VBlank vector $40, the timer vector $50 and the entry
        // point $100.
        at = 0x40;
        jp("jp vblank", 0xC3, "vblank");
        at = 0x50;
        jp("jp timer", 0xC3, "timer");

        at = 0x100;
        op("nop", 0x00);
        jp("jp start", 0xC3, "start");
        byte[] title = "DEMO".getBytes();
        System.arraycopy(title, 0, rom, 0x134, title.length);
        rom[0x147] = 0x01;                  // MBC1
        rom[0x148] = 0x02;                  // 128 KiB
        rom[0x14A] = 0x01;

        at = 0x150;
        label("start");
        op("di", 0xF3);
        op("ld sp,$FFFE", 0x31, 0xFE, 0xFF);
        label("waitvbl");
        // The LCD may only be switched off in VBlank (LY 144 and above), so this waits for it.
        op("ldh a,($44)", 0xF0, 0x44);
        op("cp 144", 0xFE, 144);
        jr("jr c,waitvbl", 0x38, "waitvbl");
        op("xor a", 0xAF);
        op("ldh ($40),a", 0xE0, 0x40);      // LCD off while VRAM is filled
        op("ld a,2", 0x3E, 2);
        op("ld ($2000),a", 0xEA, 0x00, 0x20);   // bank 2 into 0x4000-0x7FFF
        op("ld hl,$4000", 0x21, 0x00, 0x40);
        op("ld de,$8000", 0x11, 0x00, 0x80);
        // 512 = 32 tiles × 16 bytes.
        op("ld bc,512", 0x01, 0x00, 0x02);
        jp("call copy", 0xCD, "copy");      // 32 tiles
        // hl isn't reloaded: the first copy leaves it at $4200, where the map starts.
        op("ld de,$9800", 0x11, 0x00, 0x98);
        op("ld bc,1024", 0x01, 0x00, 0x04);
        jp("call copy", 0xCD, "copy");      // background map
        op("ld hl,$9C00", 0x21, 0x00, 0x9C);
        op("ld b,64", 0x06, 64);
        jp("call clear", 0xCD, "clear");    // two rows of window map
        op("ld hl,$C000", 0x21, 0x00, 0xC0);
        // 160 = 40 sprites × 4 bytes.
        op("ld b,160", 0x06, 160);
        jp("call clear", 0xCD, "clear");    // sprite table in RAM
        op("ld hl,$C000", 0x21, 0x00, 0xC0);
        op("ld a,80", 0x3E, 80);
        op("ld (hl+),a", 0x22);             // ball Y
        op("ld a,84", 0x3E, 84);
        op("ld (hl+),a", 0x22);             // ball X
        op("ld a,3", 0x3E, 3);
        op("ld (hl+),a", 0x22);             // ball tile
        jp("ld hl,dma", 0x21, "dma");
        op("ld de,$FF80", 0x11, 0x80, 0xFF);
        // 10 is the length of the dma routine and must change with it.
        op("ld bc,10", 0x01, 10, 0);
        jp("call copy", 0xCD, "copy");      // DMA routine into HRAM
        op("ld a,$E4", 0x3E, 0xE4);
        op("ldh ($47),a", 0xE0, 0x47);      // BGP
        op("ldh ($48),a", 0xE0, 0x48);      // OBP0
        op("ld a,$1B", 0x3E, 0x1B);
        op("ldh ($49),a", 0xE0, 0x49);      // OBP1, the reverse shades
        op("ld a,128", 0x3E, 128);
        op("ldh ($4A),a", 0xE0, 0x4A);      // window Y
        op("ld a,7", 0x3E, 7);
        op("ldh ($4B),a", 0xE0, 0x4B);      // window X
        op("xor a", 0xAF);
        op("ldh ($42),a", 0xE0, 0x42);
        op("ldh ($43),a", 0xE0, 0x43);
        op("ldh ($90),a", 0xE0, 0x90);      // VBlank seen
        op("ldh ($91),a", 0xE0, 0x91);      // keys held last frame
        op("ldh ($92),a", 0xE0, 0x92);      // timer count
        op("ldh ($06),a", 0xE0, 0x06);      // TMA
        // Clears pending requests, so none fires as soon as ei runs.
        op("ldh ($0F),a", 0xE0, 0x0F);
        op("ld a,$07", 0x3E, 0x07);
        // With TMA 0 the timer overflows every 256 ticks: 16384 / 256 = 64 interrupts a second.
        op("ldh ($07),a", 0xE0, 0x07);      // TAC: on, 16384 Hz
        op("ld a,$05", 0x3E, 0x05);
        op("ldh ($FF),a", 0xE0, 0xFF);      // IE: VBlank and timer
        op("ld a,$F3", 0x3E, 0xF3);
        op("ldh ($40),a", 0xE0, 0x40);      // LCD, window at $9C00, tiles at $8000, sprites, background
        op("ei", 0xFB);

        label("main");
        // The timer also ends the halt; only VBlank sets $90, so the loop runs once a frame.
        op("halt", 0x76);
        op("ldh a,($90)", 0xF0, 0x90);
        op("and a", 0xA7);
        jr("jr z,main", 0x28, "main");
        op("xor a", 0xAF);
        op("ldh ($90),a", 0xE0, 0x90);
        jp("call readpad", 0xCD, "readpad");
        op("ld b,a", 0x47);                 // b: keys held
        op("ldh a,($91)", 0xF0, 0x91);
        op("cpl", 0x2F);
        op("and b", 0xA0);
        // For example, held $14 with $10 held last frame gives c = $04: Select newly pressed.
        op("ld c,a", 0x4F);                 // c: keys pressed since last frame
        op("ld a,b", 0x78);
        op("ldh ($91),a", 0xE0, 0x91);
        op("ld hl,$C001", 0x21, 0x01, 0xC0);
        op("bit 4,b", 0xCB, 0x60);          // right
        // These offsets are counted by hand: +1 skips one one-byte instruction, +7 skips 3 + 1 + 2
        // + 1 bytes, +6 skips three two-byte instructions.
        op("jr z,+1", 0x28, 1);
        op("inc (hl)", 0x34);
        op("bit 5,b", 0xCB, 0x68);          // left
        op("jr z,+1", 0x28, 1);
        op("dec (hl)", 0x35);
        // From $C001 (X) to $C000 (Y).
        op("dec l", 0x2D);
        op("bit 6,b", 0xCB, 0x70);          // up
        op("jr z,+1", 0x28, 1);
        op("dec (hl)", 0x35);
        op("bit 7,b", 0xCB, 0x78);          // down
        op("jr z,+1", 0x28, 1);
        op("inc (hl)", 0x34);
        op("ldh a,($43)", 0xF0, 0x43);
        op("bit 0,b", 0xCB, 0x40);          // A scrolls right
        op("jr z,+1", 0x28, 1);
        op("inc a", 0x3C);
        op("bit 1,b", 0xCB, 0x48);          // B scrolls left
        op("jr z,+1", 0x28, 1);
        op("dec a", 0x3D);
        op("ldh ($43),a", 0xE0, 0x43);
        op("bit 2,c", 0xCB, 0x51);          // Select swaps the ball's palette
        op("jr z,+7", 0x28, 7);
        op("ld hl,$C003", 0x21, 0x03, 0xC0);
        op("ld a,(hl)", 0x7E);
        // Attribute bit 4 picks OBP1.
        op("xor $10", 0xEE, 0x10);
        op("ld (hl),a", 0x77);
        op("bit 3,c", 0xCB, 0x59);          // Start shows or hides the window
        op("jr z,+6", 0x28, 6);
        op("ldh a,($40)", 0xF0, 0x40);
        op("xor $20", 0xEE, 0x20);
        op("ldh ($40),a", 0xE0, 0x40);
        op("ldh a,($92)", 0xF0, 0x92);      // the count as two hex digits on the window
        op("swap a", 0xCB, 0x37);
        op("and $0F", 0xE6, 0x0F);
        // Digit tiles are 16-31, so tile = $10 + nibble: a count of $3A shows tiles $13 and $1A.
        op("add $10", 0xC6, 0x10);
        op("ld ($9C01),a", 0xEA, 0x01, 0x9C);
        op("ldh a,($92)", 0xF0, 0x92);
        op("and $0F", 0xE6, 0x0F);
        op("add $10", 0xC6, 0x10);
        op("ld ($9C02),a", 0xEA, 0x02, 0x9C);
        jr("jr main", 0x18, "main");

        // Returns the keys held: buttons in bits 0-3 (A, B, Select, Start), directions in bits
        // 4-7 (right, left, up, down).
        label("readpad");
        op("ld a,$20", 0x3E, 0x20);
        op("ldh ($00),a", 0xE0, 0x00);      // bit 4 low: direction keys
        // Keys read low when pressed; the reads are repeated so the value settles after the select
        // write.
        op("ldh a,($00)", 0xF0, 0x00);
        op("ldh a,($00)", 0xF0, 0x00);
        op("cpl", 0x2F);
        op("and $0F", 0xE6, 0x0F);
        op("swap a", 0xCB, 0x37);
        op("ld b,a", 0x47);
        op("ld a,$10", 0x3E, 0x10);
        op("ldh ($00),a", 0xE0, 0x00);      // bit 5 low: buttons
        op("ldh a,($00)", 0xF0, 0x00);
        op("ldh a,($00)", 0xF0, 0x00);
        op("ldh a,($00)", 0xF0, 0x00);
        op("ldh a,($00)", 0xF0, 0x00);
        op("cpl", 0x2F);
        op("and $0F", 0xE6, 0x0F);
        op("or b", 0xB0);
        op("ld b,a", 0x47);
        // $30 deselects both key groups.
        op("ld a,$30", 0x3E, 0x30);
        op("ldh ($00),a", 0xE0, 0x00);
        op("ld a,b", 0x78);
        op("ret", 0xC9);

        label("vblank");
        op("push af", 0xF5);
        op("call $FF80", 0xCD, 0x80, 0xFF); // sprite table to OAM
        op("ld a,1", 0x3E, 1);
        op("ldh ($90),a", 0xE0, 0x90);
        op("pop af", 0xF1);
        op("reti", 0xD9);

        label("timer");
        op("push af", 0xF5);
        op("ldh a,($92)", 0xF0, 0x92);
        op("inc a", 0x3C);
        op("ldh ($92),a", 0xE0, 0x92);
        op("pop af", 0xF1);
        op("reti", 0xD9);

        // Copies bc bytes from hl to de.
        label("copy");
        op("ld a,(hl+)", 0x2A);
        op("ld (de),a", 0x12);
        op("inc de", 0x13);
        op("dec bc", 0x0B);
        op("ld a,b", 0x78);
        op("or c", 0xB1);
        jr("jr nz,copy", 0x20, "copy");
        op("ret", 0xC9);

        // Zeroes b bytes from hl.
        label("clear");
        op("xor a", 0xAF);
        label("clear1");
        op("ld (hl+),a", 0x22);
        op("dec b", 0x05);
        jr("jr nz,clear1", 0x20, "clear1");
        op("ret", 0xC9);

        // Runs from HRAM while the DMA copies $C000-$C09F to OAM.
        label("dma");
        // During OAM DMA the CPU can only read HRAM, so this routine is copied to $FF80 and waits
        // there.
        op("ld a,$C0", 0x3E, 0xC0);
        op("ldh ($46),a", 0xE0, 0x46);
        op("ld a,40", 0x3E, 40);
        op("dec a", 0x3D);
        // $FD is -3, back to dec a: 40 rounds before returning.
        op("jr nz,-3", 0x20, 0xFD);
        op("ret", 0xC9);

        for (Object[] f : fixups) {
            int where = (Integer) f[0];
            // An undefined label fails here with a NullPointerException on unboxing.
            int target = labels.get((String) f[1]);
            if ((Boolean) f[2]) {
                // Relative to the byte after the offset. For jr c,waitvbl the offset sits at $0159
                // and the target is $0154: $0154 - $0159 - 1 = -6, stored as $FA.
                rom[where] = (byte) (target - where - 1);
            } else {
                // Little-endian, low byte first.
                rom[where] = (byte) target;
                rom[where + 1] = (byte) (target >> 8);
            }
        }
    }

    // Bank 2 (file offset $8000, read at $4000): 32 tiles, then the 32x32 background map.
    static void graphics() {
        // File offset $8000 is bank 2 (2 × $4000), the bank that start selects by writing 2 to
        // $2000.
        int bank2 = 0x8000;
        // Tile n starts at bank2 + n × 16; tile 0 stays blank.
        tile(bank2 + 16,
                "11111112", "11111112", "11111112", "22222222",
                "11121111", "11121111", "11121111", "22222222");
        tile(bank2 + 32,
                "........", "........", "..1..1..", "........",
                "........", ".1....1.", "........", "........");
        tile(bank2 + 48,
                "..3333..", ".322223.", "32211223", "32111123",
                "32111123", "32211223", ".322223.", "..3333..");
        for (int d = 0; d < 16; d++) {
            String[] rows = new String[8];
            for (int y = 0; y < 8; y++) {
                StringBuilder row = new StringBuilder("........");
                // Glyphs fill rows 1-5 and columns 2-4 of the tile.
                for (int x = 0; x < 3 && y >= 1 && y <= 5; x++) {
                    if (DIGITS[d].charAt((y - 1) * 3 + x) == '1') {
                        row.setCharAt(x + 2, '3');
                    }
                }
                rows[y] = row.toString();
            }
            tile(bank2 + (16 + d) * 16, rows);
        }
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                // Squares of 2x2 tiles, alternating tiles 1 and 2.
                rom[bank2 + 512 + y * 32 + x] = (byte) ((((x >> 1) + (y >> 1)) & 1) == 0 ? 1 : 2);
            }
        }
    }

    static void checksums() {
        int header = 0;
        for (int i = 0x134; i <= 0x14C; i++) {
            header = header - (rom[i] & 0xFF) - 1;
        }
        // Computed before the global sum, because byte $14D counts toward it.
        rom[0x14D] = (byte) header;
        int global = 0;
        for (int i = 0; i < ROM_SIZE; i++) {
            // The global checksum leaves out its own two bytes and is stored high byte first.
            if (i != 0x14E && i != 0x14F) {
                global += rom[i] & 0xFF;
            }
        }
        rom[0x14E] = (byte) (global >> 8);
        rom[0x14F] = (byte) global;
    }

    static void int32(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) {
            // write keeps the low 8 bits, so the value goes out little-endian.
            out.write(value >> (8 * i));
        }
    }

    /**
     * The packed stream: a 38-byte header (21 bytes unread, the run count, the unpacked size, two
     * unused words and an unused byte), 9 bytes a run (offset, length, fill byte), then the bytes
     * outside the runs. Runs of 32 or more equal bytes are taken until the stream is exactly
     * PIECES * PIECE_SIZE bytes long, the last one cut to fit.
     */
    static byte[] pack() {
        int saving = 38 + ROM_SIZE - PIECES * PIECE_SIZE;
        List<int[]> runs = new ArrayList<>();
        for (int i = 0; i < ROM_SIZE && saving > 0;) {
            int end = i;
            while (end < ROM_SIZE && rom[end] == rom[i]) {
                end++;
            }
            // A run of 32 or more bytes nets at least 23 after its 9-byte entry.
            if (end - i >= 32) {
                // The last run is cut so saving ends at exactly 0: with saving 100 and a run of
                // 500, length is 109.
                int length = Math.min(end - i, saving + 9);
                runs.add(new int[] {i, length});
                saving -= length - 9;
            }
            // Skips the whole run of equal bytes, even a short one, so runs never overlap and stay
            // in ascending order, which the tail copy below needs.
            i = end;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[21], 0, 21);
        int32(out, runs.size());
        int32(out, ROM_SIZE);
        int32(out, 0);
        int32(out, 0);
        out.write(0);
        for (int[] run : runs) {
            int32(out, run[0]);
            int32(out, run[1]);
            out.write(rom[run[0]]);
        }
        int next = 0;
        for (int[] run : runs) {
            out.write(rom, next, run[0] - next);
            next = run[0] + run[1];
        }
        out.write(rom, next, ROM_SIZE - next);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        program();
        graphics();
        checksums();
        byte[] packed = pack();
        for (int n = 0; n < PIECES; n++) {
            try (FileOutputStream piece = new FileOutputStream(args[0] + "/" + n)) {
                // Each piece is exactly PIECE_SIZE bytes, which relies on the packed stream being
                // PIECES × PIECE_SIZE long.
                piece.write(packed, n * PIECE_SIZE, PIECE_SIZE);
            }
        }
        System.out.println("packed " + packed.length + " bytes into " + PIECES + " pieces");
    }
}
