import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts Init in MicroEmulator in-process (headless, in-memory record stores) once
 * per test JVM, presses keys on its canvas and reads the game's private static state.
 */
final class Emulator {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;
    static final int MENU = 1, GAME = 2, PAUSE = 3, HELP = 4, LEVEL_SELECT = 5, SCORES = 6;

    private static GameCanvas canvas;

    private Emulator() {
    }

    /** Starts the MIDlet the first time and waits for its main menu. */
    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "Init"});
            waitFor(() -> current() instanceof GameCanvas && (Integer) get(GameCanvas.class, "screen") == MENU);
            canvas = (GameCanvas) current();
        }
        return canvas;
    }

    /** Goes back to the main menu from the game, a menu or a screen, and chooses item n. */
    static void choose(int n) throws Exception {
        menu();
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Goes back to the main menu from the game, a menu or a screen. */
    static void menu() throws Exception {
        if (screen() == GAME) {
            press(SOFT);
        }
        if (screen() == PAUSE) {
            press(DOWN);
            press(FIRE);
        }
        if (screen() != MENU) {
            press(-8);
        }
    }

    /** Starts a new game from the menu and waits for play mode 0, pressing fire through the cards. */
    static void play() throws Exception {
        choose(0);
        fireUntilPlay();
    }

    /** Presses fire through the cards until the game is in play mode 0. */
    static void fireUntilPlay() throws Exception {
        waitFor(() -> {
            press(FIRE);
            Thread.sleep(200);
            return ((Number) get(GameBoard.class, "currentMode")).intValue() == 0;
        });
    }

    /** The running canvas. */
    static GameCanvas canvas() {
        return canvas;
    }

    /** The displayable now shown by the MIDlet. */
    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Presses and releases a key, as the emulator's event thread does. */
    static void press(int keyCode) throws Exception {
        call(canvas, "keyPressed", keyCode);
        call(canvas, "keyReleased", keyCode);
    }

    /** Calls a protected key handler of the canvas. */
    static void call(Object target, String name, int keyCode) throws Exception {
        Method m = target.getClass().getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        m.invoke(target, keyCode);
    }

    /** The canvas's current screen. */
    static int screen() throws Exception {
        return (Integer) get(GameCanvas.class, "screen");
    }

    /** Reads a static field, private or not. */
    static Object get(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Writes a static field, private or not. */
    static void set(Class<?> owner, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a static method of GameBoard, private or not. */
    static Object board(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GameBoard.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** A condition the tests wait for. */
    interface Check {
        boolean ok() throws Exception;
    }

    /** Waits up to 20 s for the condition. */
    static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not ready yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
