package unnamed;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletTimer;

/**
 * Starts the MIDlet in MicroEmulator's headless phone, once a JVM, from a jar as the phone does, and
 * uses it as the phone does: keys and the screen through its display access, saves through the
 * record stores.
 */
final class Phone {

    /**
     * Compared by name, because the MIDlet's class comes from the jar's class loader.
     */
    static final String MIDLET = "mgb.j2me.emulator.free.n6131.v0.MGBMIDlet";
    static final Path CLASSES = Paths.get("target", "classes");

    /** Starts the project's MIDlet and its shipped resources, packed in a jar, and waits for the game. */
    static MIDlet start() throws IOException {
        // With no pieces, the jar keeps the shipped resources 0-9.
        start(jar(manifest(), new byte[0][]));
        waitFor("the game to run", () -> gameRunning(MIDletBridge.getCurrentMIDlet()));
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet of a jar with the jar's own class loader, as the phone starts a jar. */
    static void start(File jar) {
        // A 240x320 device, the size that screen() paints.
        Headless.main(new String[] {"--resizableDevice", "240", "320", jar.getPath()});
    }

    /** Calls one of the MIDlet's public methods; its classes are the jar's, not the test's. */
    static Object call(MIDlet midlet, String method, Object... args) throws Exception {
        // The first public method with that name wins, whatever its parameters; invoke unboxes int
        // arguments.
        for (java.lang.reflect.Method m : midlet.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                return m.invoke(midlet, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Starts a jar whose MIDlet must end. */
    static void assertEnds(File jar) {
        start(jar);
        waitForEnd();
    }

    /** The MIDlet has ended when the phone is back at its launcher. */
    static void waitForEnd() {
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
    }

    static boolean isOurs(MIDlet midlet) {
        return midlet != null && midlet.getClass().getName().equals(MIDLET);
    }

    /** The title frame is drawn and the game has drawn its screen under it. */
    static boolean gameRunning(MIDlet midlet) {
        // A splash or a form isn't a Canvas, so it never counts as the game.
        if (!isOurs(midlet) || !(Display.getDisplay(midlet).getCurrent() instanceof Canvas)) {
            return false;
        }
        int[] screen = screen(midlet);
        // The title bar's 0x323232 at the top left, and another colour at (5, 100) from the game's
        // frame.
        return pixel(screen, 0, 0) == 0x323232 && pixel(screen, 5, 100) != 0x323232;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Gives up after 30 s; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(50);
            wakeTimers();
        }
    }

    /**
     * The phone's Timer can miss the wake-up of a task scheduled just as the timer's thread starts,
     * and then waits for good (the splash stays). Waking every MIDlet timer, as that schedule's
     * notify should have, lets such a task run; a timer with nothing due goes back to waiting.
     */
    static void wakeTimers() {
        try {
            // Private fields: a static map whose values are maps keyed by timer, and each timer's
            // task list.
            Field midlets = MIDletTimer.class.getDeclaredField("midlets");
            Field tasks = MIDletTimer.class.getDeclaredField("tasks");
            midlets.setAccessible(true);
            tasks.setAccessible(true);
            for (Object timers : ((Map<?, ?>) midlets.get(null)).values()) {
                for (Object timer : ((Map<?, ?>) timers).keySet()) {
                    Object list = tasks.get(timer);
                    // notifyAll needs the list's monitor, or it throws
                    // IllegalMonitorStateException.
                    synchronized (list) {
                        list.notifyAll();
                    }
                }
            }
        } catch (ConcurrentModificationException e) {
            // A timer was made or ended meanwhile; the next poll wakes it.
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static DisplayAccess keys(MIDlet midlet) {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases each key in turn, as the phone's keypad sends them. */
    static void press(MIDlet midlet, int... codes) {
        for (int code : codes) {
            hold(midlet, code, 0);
            // 200 ms between keys, so each menu step is handled before the next key.
            sleep(200);
        }
    }

    static void hold(MIDlet midlet, int code, long millis) {
        keys(midlet).keyPressed(code);
        sleep(millis);
        keys(midlet).keyReleased(code);
    }

    /** What the phone shows: its display painted into a 240x320 image, as RGB. */
    static int[] screen(MIDlet midlet) {
        Image image = Image.createImage(240, 320);
        keys(midlet).paint(image.getGraphics());
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    static int pixel(int[] screen, int x, int y) {
        // Drops the alpha byte.
        return screen[y * 240 + x] & 0xFFFFFF;
    }

    static byte[] record(String store, int id) throws Exception {
        // false: a missing store throws instead of being created empty; saved() counts that as not
        // saved yet.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** A record of a slot that the game saves, once it is there. */
    static byte[] saved(String store, int id) {
        // A one-element array, because the lambda can only capture an effectively final local.
        byte[][] found = new byte[1][];
        waitFor(store + " saved", () -> {
            try {
                found[0] = record(store, id);
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        return found[0];
    }

    static List<Thread> emulatorThreads() {
        // Matched by class name, since EmulatorThread is loaded from the jar.
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> Stream.of(e.getValue()).anyMatch(f -> f.getClassName().equals("unnamed.EmulatorThread") && f.getMethodName().equals("run")))
                .map(e -> e.getKey()).collect(Collectors.toList());
    }

    /**
     * A cartridge image packed as the loader reads it, with no runs: the 38-byte header, then the
     * bytes as they are, in pieces of 11967 bytes, the last one taking the rest.
     */
    static byte[][] pieces(byte[] rom) {
        byte[] packed = new byte[38 + rom.length];
        // The unpacked size, little-endian at bytes 25-27, after 21 header bytes and the 4-byte
        // run count. That count stays 0, so there are no runs.
        packed[25] = (byte) rom.length;
        packed[26] = (byte) (rom.length >> 8);
        packed[27] = (byte) (rom.length >> 16);
        System.arraycopy(rom, 0, packed, 38, rom.length);
        // Always ten pieces. For 119632 bytes, 38 + 119632 = 119670 = 10 × 11967, so all ten are
        // equal.
        byte[][] pieces = new byte[10][];
        for (int n = 0; n < 10; n++) {
            pieces[n] = java.util.Arrays.copyOfRange(packed, n * 11967, n < 9 ? (n + 1) * 11967 : packed.length);
        }
        return pieces;
    }

    /** The project's manifest as the build ships it. */
    static String manifest() throws IOException {
        // ISO-8859-1 maps each byte to one char and back, so the manifest is written out
        // unchanged.
        return new String(Files.readAllBytes(CLASSES.resolve("META-INF/MANIFEST.MF")), "ISO-8859-1");
    }

    /** A jar of the project's built classes and resources, with this manifest and these pieces. */
    static File jar(String manifest, byte[][] pieces) throws IOException {
        File jar = File.createTempFile("mgb", ".jar");
        jar.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar)); Stream<Path> files = Files.walk(CLASSES)) {
            // The manifest is the first entry, where JarInputStream looks for it.
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write(manifest.getBytes("ISO-8859-1"));
            for (int n = 0; n < pieces.length; n++) {
                zip.putNextEntry(new ZipEntry(String.valueOf(n)));
                zip.write(pieces[n]);
            }
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String name = CLASSES.relativize(file).toString().replace(File.separatorChar, '/');
                // Skips the shipped manifest, and, when pieces are given, the shipped pieces: the
                // single-digit names at the root.
                if (!name.equals("META-INF/MANIFEST.MF") && !(pieces.length > 0 && name.matches("[0-9]"))) {
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(Files.readAllBytes(file));
                }
            }
        }
        return jar;
    }
}
