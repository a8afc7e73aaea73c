import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Starts GloftAVEN in MicroEmulator without a window, in this JVM and with the system class
 * loader, so a test can press keys as a player would and read Game's static state. Game keeps
 * its state in static fields, so each test class runs in a JVM of its own (pom.xml).
 */
abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static boolean started;

    static synchronized void boot() throws Exception {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GloftAVEN"});
                }
            }).start();
        }
        long end = System.currentTimeMillis() + 20000;
        while (get("instance") == null || ((Integer) get("loopState")).intValue() < 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game loop did not start");
            }
            Thread.sleep(20);
        }
    }

    /** Boots and goes through logo, title, loading and "press 5" to the main menu. */
    static void toMainMenu() throws Exception {
        boot();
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
        Game game = (Game) get("instance");
        game.keyPressed(keyCode);
        Thread.sleep(200);
        game.keyReleased(keyCode);
        Thread.sleep(200);
    }

    static Object get(String name) throws Exception {
        Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a static method of Game by name, whatever its access. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : Game.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
