import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

/**
 * Starts GloftAVEN in MicroEmulator without a window, in this JVM, so a test can press keys as
 * a player would and read Game's static state: from the class path with the system class loader,
 * or from the MIDlet suite's jar, whose classes MicroEmulator loads in a class loader of its own.
 * Game keeps its state in static fields, so each test class runs in a JVM of its own (pom.xml).
 */
abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static boolean started;
    /** The class loader of the running GloftAVEN, once it runs (not MicroEmulator's launcher). */
    private static ClassLoader loader;

    static void boot() throws Exception {
        boot(false);
    }

    /** With suite, the MIDlet starts from the jar that the build writes, with the suite's manifest. */
    static synchronized void boot(final boolean suite) throws Exception {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(suite ? new String[] {"--rms", "memory", System.getProperty("suite.jar")}
                            : new String[] {"--rms", "memory", "--appclassloader", "system", "GloftAVEN"});
                }
            }).start();
        }
        long end = System.currentTimeMillis() + 20000;
        while (loader() == null || get("instance") == null || ((Integer) get("loopState")).intValue() < 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game loop did not start");
            }
            Thread.sleep(20);
        }
    }

    /** Boots and goes through logo, title, loading and "press 5" to the main menu. */
    static void toMainMenu() throws Exception {
        toMainMenu(false);
    }

    static void toMainMenu(boolean suite) throws Exception {
        boot(suite);
        waitState(3, 30000);
        press('5');
        waitState(6, 5000);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (((Integer) get("loopState")).intValue() < 0) {
                throw new AssertionError("the game loop stopped while waiting for " + what);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
            }
            Thread.sleep(20);
        }
    }

    static void waitState(final int s, long ms) throws Exception {
        waitFor("state " + s, new Condition() {
            public boolean holds() throws Exception { return state() == s; }
        }, ms);
    }

    static int state() throws Exception {
        return ((Integer) get("currentState")).intValue();
    }

    /** Presses and releases a key; a frame is 80 ms, so each edge is seen by a frame of its own. */
    static void press(int keyCode) throws Exception {
        hold(keyCode, 200);
    }

    /** Moves the menu cursor onto the entry showing string id and selects it with the left soft key. */
    static void select(final int id) throws Exception {
        for (int i = 0; i < 12 && entry() != id; i++) {
            press(DOWN);
        }
        assertEquals("menu entry under the cursor", id, entry());
        press(LEFT_SOFT);
    }

    static int entry() throws Exception {
        return ((int[]) get("menuItems"))[((Integer) get("selectedSlot")).intValue()] & 0x0FFFFFFF;
    }

    static boolean shows(int id) throws Exception {
        int[] items = (int[]) get("menuItems");
        int count = ((Integer) get("slotCount")).intValue();
        for (int i = 0; i < count; i++) {
            if (items[i] == id) {
                return true;
            }
        }
        return false;
    }

    /** Answers the open yes/no dialog: yes is the left soft key, no the right one. */
    static void answer(boolean yes) throws Exception {
        waitFor("a dialog", new Condition() {
            public boolean holds() throws Exception { return ((Boolean) get("isLoading")).booleanValue(); }
        }, 3000);
        press(yes ? LEFT_SOFT : RIGHT_SOFT);
    }

    /** Waits out a level load (state 4) and its "press 5" card, and enters play. */
    static void enterLevel(int level) throws Exception {
        waitFor("the level load", new Condition() {
            public boolean holds() throws Exception { return ((Boolean) get("effectsOn")).booleanValue() && state() == 4; }
        }, 20000);
        press('5');
        waitState(14, 5000);
        assertEquals(level, ((Integer) get("currentLevel")).intValue());
    }

    static int saveByte(int index) throws Exception {
        return ((byte[]) get("saveData"))[index];
    }

    /** Writes the save record before the game reads it (state 2 loads it). */
    static void storeSave(int progress, int lives) throws Exception {
        byte[] data = new byte[50];
        data[1] = 3;
        data[7] = 1;
        data[9] = (byte) progress;
        data[36] = (byte) lives;
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("Spidey5", true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }

    static void hold(int keyCode, long ms) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(ms);
        display.keyReleased(keyCode);
        Thread.sleep(200);
    }

    static Object get(String name) throws Exception {
        Field f = type("Game").getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = type("Game").getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static ClassLoader loader() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (loader == null && midlet != null && midlet.getClass().getName().equals("GloftAVEN")) {
            loader = midlet.getClass().getClassLoader();
        }
        return loader;
    }

    /** The game's class of that name, as the running MIDlet has it. */
    static Class<?> type(String name) throws Exception {
        return Class.forName(name, false, loader() == null ? GameHarness.class.getClassLoader() : loader);
    }

    /** Calls a static method of Game by name, whatever its access. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : type("Game").getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
