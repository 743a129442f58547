import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the real MIDlet in this JVM the way the phone does (MicroEmulator's Headless launcher,
 * memory RMS, the suite's JAD) and drives it through the canvas's key handlers with the codes the
 * device sends.
 */
final class MidletHarness {
    static final int UP = -1;
    static final int DOWN = -6;
    static final int LEFT = -2;
    static final int RIGHT = -5;
    static final int SELECT = -20;
    static final int SOFT_LEFT = -21;
    static final int SOFT_RIGHT = -22;

    /** The memory record stores of the last run, handed to the next start like a phone's flash. */
    static RecordStoreManager recordStores;

    private MidletHarness() {
    }

    static RaceGameCanvas game() {
        return RaceGameCanvas.instance;
    }

    /**
     * Starts the MIDlet from the built JAD, with a Force-Locale property when forceLocale is not
     * null, and waits until its game loop runs.
     */
    static void start(String forceLocale) throws Exception {
        String jad = System.getProperty("racegame.jad", "target/racegame-1.0.0.jad");
        if (forceLocale != null) {
            File copy = File.createTempFile("racegame", ".jad");
            copy.deleteOnExit();
            FileWriter w = new FileWriter(copy);
            w.write(new String(Files.readAllBytes(new File(jad).toPath()), "UTF-8") + "Force-Locale: " + forceLocale + "\n");
            w.close();
            jad = copy.getPath();
        }
        RaceGameCanvas.instance = null;
        // The steps of Headless.main with "--rms memory --appclassloader system CTmidlet
        // --propertiesjad jad", keeping the record stores of an earlier run in this JVM.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(new Headless());
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "CTmidlet", "--propertiesjad", jad)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (recordStores != null) {
            emulator.setRecordStoreManager(recordStores);
        }
        emulator.initMIDlet(true);
        if (!waitFor(() -> game() != null && !game().loading, 10000)) {
            throw new IllegalStateException("the MIDlet did not start");
        }
    }

    /** Starts the MIDlet and skips the intro until the menus run. */
    static void toMenus(String forceLocale) throws Exception {
        start(forceLocale);
        if (!waitFor(() -> {
            if (game().gameState == RaceGameCanvas.GS_MENU) {
                return true;
            }
            press(SELECT);
            return false;
        }, 30000)) {
            throw new IllegalStateException("the intro did not reach the menus");
        }
        frames(2);
    }

    /** Ends the MIDlet through the game's own exit path. */
    static void stop() {
        if (CTmidlet.instance != null) {
            game().exitRequested = true;
            if (!ended(10000)) {
                throw new IllegalStateException("the MIDlet did not exit");
            }
            recordStores = MIDletBridge.getRecordStoreManager();
        }
    }

    /**
     * Waits until the game thread has also returned from notifyDestroyed, where the emulator closes
     * the MIDlet's players, so a next start does not add its players to that list meanwhile.
     */
    static boolean ended(long timeoutMs) {
        return waitFor(() -> CTmidlet.instance == null && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> Arrays.stream(t.getStackTrace()).anyMatch(e -> e.getClassName().equals("CTmidlet"))), timeoutMs);
    }

    static void hold(int code) {
        game().keyPressed(code);
    }

    static void release(int code) {
        game().keyReleased(code);
    }

    static void press(int code) {
        hold(code);
        frames(2);
        release(code);
        frames(1);
    }

    /** Waits for n game frames (or returns early when the game loop has ended). */
    static void frames(int n) {
        RaceGameCanvas c = game();
        int end = c.frameTick + n;
        waitFor(() -> c.frameTick >= end || CTmidlet.instance == null, n * 400L + 2000);
    }

    static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
