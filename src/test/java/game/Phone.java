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
    static void start() throws Exception {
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

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : Class.forName("game." + cls, true, loader).getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs code on the emulator's event thread, between frames and key events. */
    static void sync(Step step) throws Exception {
        Exception[] failure = {null};
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet()).callSerially(() -> {
            try {
                step.run();
            } catch (Exception e) {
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
        void run() throws Exception;
    }

    /** Presses and releases keys; returns once the host has handled them. */
    static void key(int... codes) throws Exception {
        for (int code : codes) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        }
        sync(() -> { });
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void waitState(int state) throws InterruptedException {
        waitFor("state " + state, () -> num("dispState") == state);
    }
}
