package game;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's Headless host, presses keys through the host as
 * a phone would, and reads or sets the running game's state through the emulator's class loader.
 */
class Phone {

    static ClassLoader loader;

    /** Starts the MIDlet and waits for the intro screen. */
    static void start() throws Throwable {
        Headless.main(new String[] {"-appcp", "target/classes", "game.BejeweledMidlet"});
        waitFor("the MIDlet", () -> midlet() != null);
        loader = midlet().getClass().getClassLoader();
        waitState(2);
    }

    static MIDlet midlet() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m != null && m.getClass().getName().equals("game.BejeweledMidlet") ? m : null;
    }

    static Field field(String cls, String name) throws Exception {
        Field f = Class.forName("game." + cls, true, loader).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) {
        try {
            return field(cls, name).get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int num(String name) {
        return ((Number) get("BoardCanvas", name)).intValue();
    }

    static boolean flag(String cls, String name) {
        return (Boolean) get(cls, name);
    }

    static void set(String cls, String name, Object value) throws Throwable {
        field(cls, name).set(null, value);
    }

    static Object call(String cls, String name, Object... args) throws Throwable {
        for (Method m : Class.forName("game." + cls, true, loader).getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs code on the emulator's event thread, between frames and key events. */
    static void sync(Step step) throws Throwable {
        Throwable[] failure = {null};
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet()).callSerially(() -> {
            try {
                step.run();
            } catch (Throwable e) {
                failure[0] = e;
            }
            done.countDown();
        });
        assertTrue("event thread", done.await(30, TimeUnit.SECONDS));
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    interface Step {
        void run() throws Throwable;
    }

    /** Presses keys as a phone would: each one is held for two frames, then released. */
    static void key(int... codes) throws Throwable {
        for (int code : codes) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
            frames(2);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
            sync(() -> { });
        }
    }

    static void frames(int count) throws Throwable {
        sync(() -> { });
        int start = num("frameCount");
        waitFor(count + " frames", () -> num("frameCount") >= start + count);
    }

    /** From the intro screen: New Game from the main menu, through Help the first time, into play. */
    static void play() throws Throwable {
        key(-6, -6);
        waitFor("help or play", () -> num("dispState") == 17 || num("dispState") == 6);
        while (num("dispState") == 17) {
            key(56);
        }
        waitState(6);
    }

    /**
     * Sets GameData.board from rows y = 0..7 of digits for x = 0..7. The board for a known move:
     * swapping (2, 6) with (2, 7) lines up three 0s along x at y = 7.
     */
    static void board(String... rows) {
        byte[][] board = (byte[][]) get("GameData", "board");
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                board[x][y] = (byte) (rows[y].charAt(x) - '0');
            }
        }
    }

    static final String[] MOVE = {
        "01234561", "34560113", "60123456", "23456012", "56012345", "12345601", "45001234", "00234560"};

    /**
     * Sets the board for the known move, a seeded random source for the gems that fall in, and the
     * bar at 32 with its clock an hour ahead so that it does not rise during the test.
     */
    static void known() throws Throwable {
        sync(() -> {
            board(MOVE);
            set("GameData", "random", new java.util.Random(0));
            set("BoardCanvas", "barLevel", 32);
            set("BoardCanvas", "lastTick", System.currentTimeMillis() + 3600000L);
        });
    }

    /** Sets the score without draining the bar. */
    static void score(int points) throws Throwable {
        sync(() -> {
            set("BoardCanvas", "nScore", points);
            set("BoardCanvas", "prevScore", points);
        });
    }

    /** Makes the known move with 5 on (2, 6), then 5 on its partner (2, 7), and waits for the fall. */
    static void swap() throws Throwable {
        sync(() -> {
            set("BoardCanvas", "cursorX", 2);
            set("BoardCanvas", "cursorY", 6);
        });
        key(53);
        if (num("hintX") == -1) {
            key(56);
        }
        key(53);
        waitFor("the fall", () -> num("dispState") != 6 || num("nSwapAnim") == -1 && num("nMatchPhase") == -1
                && num("nFallPhase") == -1 && !flag("BoardCanvas", "bMatchActive"));
    }

    /** The high-score table as "AAA 5000;BBB 3000;CCC 1000;". */
    static String scores() throws Throwable {
        String scores = "";
        for (int i = 0; i < 3; i++) {
            scores += call("GameData", "getScoreName", i) + " " + call("GameData", "getScoreValue", i) + ";";
        }
        return scores;
    }

    /** Empties the high-score table in memory and reads the record store back. */
    static void reload() throws Throwable {
        sync(() -> {
            java.util.Arrays.fill((byte[]) get("GameData", "scoreTable"), (byte) 0);
            call("GameData", "persistRecords", false);
        });
    }

    static int soundState() throws Throwable {
        Object sound = get("GameData", "sound");
        return (Integer) sound.getClass().getMethod("getState").invoke(sound);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + " in state " + num("dispState") + ", bar " + num("barLevel"), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void waitState(int state) throws InterruptedException {
        waitFor("state " + state, () -> num("dispState") == state);
    }
}
