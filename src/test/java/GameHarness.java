import java.lang.reflect.Field;
import java.lang.reflect.Method;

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
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int KEY_5 = '5';
    static final int MAIN_MENU = constant("STATE_MODE_MENU");
    static final int PLAYING = constant("STATE_PLAYING");
    static final int PAUSE_MENU = constant("STATE_PAUSE_MENU");
    static final int PAUSED = constant("STATE_PAUSED");

    static DisplayAccess display;
    static Object canvas;

    @BeforeClass
    public static void launch() throws Exception {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "128", "128", "Tortoise"});
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int i = 0; i < 400 && canvas == null; i++) {
            Thread.sleep(5);
            canvas = display.getCurrent();
        }
        waitState(MAIN_MENU, 10000);
    }

    static int constant(String name) {
        try {
            Field f = Class.forName("BattleCanvas").getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Object field(String name) throws Exception {
        Field f = canvas.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    static int get(String name) throws Exception {
        return ((Number) field(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field f = canvas.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(canvas, value);
    }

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
        return m.invoke(canvas, values);
    }

    static void tap(int... keys) throws Exception {
        for (int key : keys) {
            display.keyPressed(key);
            display.keyReleased(key);
            Thread.sleep(60);
        }
    }

    static void waitState(int wanted, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (get("state") != wanted && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals("state", wanted, get("state"));
    }

    static void toMainMenu() throws Exception {
        set("state", constant("STATE_MAIN_MENU"));
        waitState(MAIN_MENU, 2000);
    }

    /** From the main menu: the arena (0 to 3), then 1 VS 1 (2 turtles) or the three-turtle battle. */
    static void startMatch(int arena, int turtles) throws Exception {
        toMainMenu();
        tap(LEFT_SOFT);
        waitState(constant("STATE_BATTLE_SELECT"), 2000);
        // The list opens on the arena chosen last.
        while (get("menuCursor") != arena) {
            tap(DOWN);
        }
        tap(LEFT_SOFT);
        waitState(constant("STATE_MODE_SELECT"), 2000);
        if (turtles == 3) {
            tap(DOWN);
        }
        tap(LEFT_SOFT);
        waitState(PLAYING, 6000);
    }

    /** Pauses play in the pause menu, where the game loop leaves the turtles alone. */
    static void holdScene() throws Exception {
        tap(LEFT_SOFT);
        waitState(PAUSE_MENU, 2000);
    }

    /** A turtle of the given attribute, spinning at (x, y) with full health and no timers. */
    static void place(int player, int x, int y, int attribute) throws Exception {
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
