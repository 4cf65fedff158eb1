/*
 * Test base for the game: launch boots it once and stores the shown display and canvas in statics
 * that every helper then uses, so it must run before them. Keys are synchronised with the game
 * loop through MicroEmulator's event dispatcher: atPaint catches the gap between a frame's logic
 * and its paint, behindPaint and tap build on it, and waitUntil, waitState and ticks poll the
 * canvas's own fields. Reflection helpers reach private members of the canvas and of the emulator.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;

/**
 * Starts Tortoise in a headless MicroEmulator as a new phone, once per test class (each class
 * runs in a JVM of its own), sends keys through the display, and reads, sets and calls
 * BattleCanvas's private members by reflection.
 */
public abstract class GameHarness {
    /**
     * Raw key codes passed to keyPressed: negative ones for the arrows, select and soft keys, and
     * the character code for 5.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int KEY_5 = '5';
    /**
     * Read from BattleCanvas's static fields when this class initialises; a missing name throws
     * from constant and fails that initialisation.
     */
    static final int MAIN_MENU = constant("STATE_MAIN_MENU");
    static final int PLAYING = constant("STATE_PLAYING");
    static final int PAUSE_MENU = constant("STATE_PAUSE_MENU");
    static final int PAUSED = constant("STATE_PAUSED");

    static DisplayAccess display;
    static Object canvas;

    @BeforeClass
    public static void launch() throws Exception {
        // An in-memory record store makes each class's phone new, and the system class loader lets
        // Class.forName find the same BattleCanvas the MIDlet runs.
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "128", "128", "Tortoise"});
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        waitUntil(() -> (canvas = display.getCurrent()) != null);
        waitState(MAIN_MENU);
    }

    static int constant(String name) {
        try {
            return declared(Class.forName("BattleCanvas"), name).getInt(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Object field(String name) throws Exception {
        return member(canvas, name);
    }

    static int get(String name) throws Exception {
        return ((Number) field(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        // Field.set unboxes and only widens, so a long field takes a Long or an Integer, as
        // matchTime gets 119950L, but an int field rejects a Long.
        declared(canvas.getClass(), name).set(canvas, value);
    }

    /**
     * These arrays are the canvas's own, so writes through them change the running game.
     */
    static int[][] players() throws Exception {
        return (int[][]) field("players");
    }

    static long[][] timers() throws Exception {
        return (long[][]) field("playerTimers");
    }

    static int[][] markers() throws Exception {
        return (int[][]) field("markers");
    }

    static int[][][] tiles() throws Exception {
        return (int[][][]) field("tiles");
    }

    /** Calls a private method of BattleCanvas whose parameters are all ints. */
    static Object call(String name, int... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        Method m = canvas.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        // The call runs on the test thread, outside the game loop, which is why the rule tests
        // make it while play is held in the pause menu.
        return m.invoke(canvas, values);
    }

    interface Step {
        void run() throws Exception;
    }

    /**
     * Runs the step while the game loop waits for its frame's paint, after run's logic for that
     * frame: holding the dispatcher's repaint lock keeps the queued paint from being served. The
     * lock is let go every 40 ms, as the game loop may still need it to leave serviceRepaints for
     * a paint already served and queue the next one. With the canvas not shown the step runs at once.
     */
    static void atPaint(Step step) throws Exception {
        Object dispatcher = member(display.getDisplay(), "eventDispatcher");
        long end = System.currentTimeMillis() + 10000;
        // Gives up after 10 s, or at once when another screen is current, and then runs the step
        // without the locks.
        while (display.getCurrent() == canvas && System.currentTimeMillis() < end) {
            synchronized (member(dispatcher, "serviceRepaintsLock")) {
                long window = System.currentTimeMillis() + 40;
                while (System.currentTimeMillis() < window) {
                    synchronized (dispatcher) {
                        // A non-null scheduledPaintEvent, read under the dispatcher's own monitor,
                        // means the frame's paint is queued and not yet served.
                        if (member(dispatcher, "scheduledPaintEvent") != null) {
                            step.run();
                            return;
                        }
                    }
                    Thread.yield();
                }
            }
            Thread.sleep(1);
        }
        step.run();
    }

    /** Queues the step's events behind a frame's paint and waits until they have been handled. */
    static void behindPaint(Step step) throws Exception {
        CountDownLatch handled = new CountDownLatch(1);
        atPaint(() -> {
            step.run();
            // callSerially runs after the events already queued and the repaint cycle, so the
            // latch drops only once the step's key events have been handled.
            display.getDisplay().callSerially(handled::countDown);
        });
        handled.await(10, TimeUnit.SECONDS);
    }

    /**
     * Each key lands after run's logic for the screen it acts on, not between that logic and its
     * paint, and a whole frame, logic and paint, runs on it before the next key.
     */
    static void tap(int... keys) throws Exception {
        for (int key : keys) {
            behindPaint(() -> {
                display.keyPressed(key);
                display.keyReleased(key);
            });
            behindPaint(() -> { });
        }
    }

    static Object member(Object owner, String name) throws Exception {
        return declared(owner.getClass(), name).get(owner);
    }

    static Field declared(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Polls until the check holds or 10 s have passed, which even a loaded machine's ticks meet. */
    static void waitUntil(Callable<Boolean> check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Running out of time does not fail by itself; callers assert afterwards, as waitState
        // does.
        while (!check.call() && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
    }

    static void waitState(int wanted) throws Exception {
        waitUntil(() -> get("state") == wanted);
        assertEquals("state", wanted, get("state"));
    }

    /** Waits for n ticks of the game loop. */
    static void ticks(int n) throws Exception {
        int start = get("globalTick");
        waitUntil(() -> get("globalTick") - start >= n);
    }

    static void toMainMenu() throws Exception {
        set("state", constant("STATE_MAIN_INIT"));
        waitState(MAIN_MENU);
    }

    /** From the main menu: the arena (0 to 3), then 1 VS 1 (2 turtles) or the three-turtle battle. */
    static void startMatch(int arena, int turtles) throws Exception {
        toMainMenu();
        tap(LEFT_SOFT);
        waitState(constant("STATE_ARENA_SELECT"));
        // The list opens on the arena chosen last.
        while (get("menuCursor") != arena) {
            tap(DOWN);
        }
        tap(LEFT_SOFT);
        waitState(constant("STATE_MODE_SELECT"));
        if (turtles == 3) {
            tap(DOWN);
        }
        tap(LEFT_SOFT);
        waitState(PLAYING);
    }

    /** Pauses play in the pause menu, where the game loop leaves the turtles alone. */
    static void holdScene() throws Exception {
        tap(LEFT_SOFT);
        waitState(PAUSE_MENU);
    }

    /** A turtle of the given attribute, spinning at (x, y) with full health and no timers. */
    static void place(int player, int x, int y, int attribute) throws Exception {
        // Indices as the tests use them: 0 and 1 position, 2 activity (0 out, 1 spinning, 2
        // dashing, 3 charging), 5 attribute, 7 health out of 5, 14 charge ticks; 3 and 4 are
        // cleared, and 6, the knockout count, is kept.
        int[] p = players()[player];
        p[0] = x;
        p[1] = y;
        p[2] = 1;
        p[3] = 0;
        p[4] = 0;
        p[5] = attribute;
        p[7] = 5;
        p[14] = 0;
        timers()[player] = new long[5];
    }
}
