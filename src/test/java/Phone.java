/*
 * Drives the game inside MicroEmulator's Headless host and reaches its classes and members by name
 * through reflection. start launches the Game MIDlet and records its class loader, and every later
 * lookup in type, get, set and call resolves through that loader, so start or toMainMenu must run
 * first. The waits poll a condition every 20 ms until it holds or a deadline passes. Keys reach
 * the game by calling the canvas's own keyPressed and keyReleased methods.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's Headless host, as the phone does, and reaches the MIDlet's
 * classes through the MIDlet class loader. Surefire gives every test class a fresh JVM.
 */
public final class Phone {

    /**
     * Key codes as the canvas receives them; callers pass plain characters such as '1' for the
     * number keys.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /**
     * Set once by start; until then it is null, and Class.forName with a null loader searches only
     * the bootstrap loader, so no game class resolves.
     */
    private static ClassLoader loader;

    private Phone() {
    }

    /** Starts the emulator with the Game MIDlet and waits for the music question. */
    public static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "Game" });
        // The MIDlet is matched by class name because Game lives in the MIDlet class loader, not
        // the test's.
        waitUntil("the MIDlet starts", () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != null && m.getClass().getName().equals("Game");
        });
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // Screen state 11 is the music question, which answerMusicQuestion waits to leave.
        waitForScreenState(11);
    }

    /** Answers the music question and skips the intro; returns once the main menu is open. */
    public static void toMainMenu(boolean music) throws Exception {
        start();
        // The left soft key answers with music on and the right one with music off.
        answerMusicQuestion(music ? SOFT_LEFT : SOFT_RIGHT);
        waitForField("GameData", "currentMode", (byte) 2);
        waitUntil("the intro", () -> ((Number) get("MainCanvas", "screenState")).intValue() == 10);
        press(SOFT_LEFT);
        // The left soft key skips the intro (screen state 10), and the method returns only once
        // menu 0 has settled.
        waitForMenu(0);
    }

    /** Presses a key until the game leaves the music question; the first paint can outlast a press. */
    public static void answerMusicQuestion(int keyCode) throws Exception {
        pressUntil(keyCode, () -> getInt("MainCanvas", "screenState") != 11);
    }

    public static void waitForMenu(int id) throws Exception {
        waitUntil("menu " + id, () -> {
            Object menu = menu();
            // A menu counts as open only when its id matches, its scrollY equals 2 and the canvas
            // is in screen state 0, so presses made after the wait reach a menu that is at rest.
            return menu != null && ((Number) field(menu, "menuId")).intValue() == id
                    && ((Number) field(menu, "scrollY")).intValue() == 2 && getInt("MainCanvas", "screenState") == 0;
        });
    }

    /** The current scene when it is a menu, else null. */
    public static Object menu() throws Exception {
        Object scene = get("MainCanvas", "scene");
        return scene != null && scene.getClass().getName().equals("MenuScreen") ? scene : null;
    }

    public static void waitForScreenState(int state) throws Exception {
        waitUntil("screen state " + state, () -> ((Number) get("MainCanvas", "screenState")).intValue() == state);
    }

    public static void waitForField(String cls, String name, Object value) throws Exception {
        // Boxed types must match for equals, so a Byte 2 never equals an Integer 2; callers pass
        // (byte) values for byte fields.
        waitUntil(cls + "." + name + " == " + value, () -> value.equals(get(cls, name)));
    }

    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        waitUntil(what, condition, 60000);
    }

    public static void waitUntil(String what, Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before the clock, so one that already holds returns at once.
        // Exceptions thrown by the condition propagate, and a timeout fails the test with the
        // described wait.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Paints a scene (a Renderable) into an image of the screen's size. */
    public static Image paint(Object scene) throws Exception {
        Image image = Image.createImage(getInt("MainCanvas", "screenWidth"), getInt("MainCanvas", "screenHeight"));
        Graphics g = image.getGraphics();
        invoke(scene, "paint", g);
        return image;
    }

    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB yields ARGB; the mask drops alpha, so 0xFF112233 comes back as 0x112233.
        return rgb[0] & 0xffffff;
    }

    /** Waits for text page index to open, confirms it to its end and returns its text. */
    public static String readPage(int index) throws Exception {
        waitUntil("page " + index, () -> getInt("MenuScreen", "textIndex") == index
                && getInt("MenuScreen", "wrapPhase") < 3 && getInt("MainCanvas", "screenState") == 6);
        // The text is taken before confirming, while wrapSource still holds the page that was
        // waited for.
        String text = ((String[]) get("MenuScreen", "wrapSource"))[index];
        pressUntil(SELECT, () -> getInt("MenuScreen", "wrapPhase") == 3);
        return text;
    }

    /** Presses a key until a condition holds. */
    public static void pressUntil(int keyCode, Callable<Boolean> done) throws Exception {
        // With each press sleeping about 250 ms, the 120 s deadline allows roughly 480 presses.
        long end = System.currentTimeMillis() + 120000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out pressing " + keyCode);
            }
            press(keyCode);
        }
    }

    /** The title song's player state (400 while it plays). */
    public static int titleSongState() throws Exception {
        // Reads the static Game.titleSong, then its player field, and calls getState on that
        // object.
        return (Integer) invoke(field(get("Game", "titleSong"), "player"), "getState");
    }

    public static String string(int index) throws Exception {
        return ((String[]) get("GameData", "strings"))[index];
    }

    public static Object canvas() throws Exception {
        return call("MainCanvas", "getInstance");
    }

    /** Presses and releases a key through the canvas, as the phone's key events do. */
    public static void press(int keyCode) throws Exception {
        hold(keyCode);
        // The key stays down for 150 ms, and 100 ms more pass after the release, so the game's
        // loop can notice both events.
        Thread.sleep(150);
        release(keyCode);
        Thread.sleep(100);
    }

    public static void hold(int keyCode) throws Exception {
        invoke(canvas(), "keyPressed", keyCode);
    }

    public static void release(int keyCode) throws Exception {
        invoke(canvas(), "keyReleased", keyCode);
    }

    public static Class<?> type(String cls) throws ClassNotFoundException {
        // Passing true runs the class's static initializers on first use.
        return Class.forName(cls, true, loader);
    }

    public static Object get(String cls, String name) throws Exception {
        return field(type(cls), null, name);
    }

    public static int getInt(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    public static void set(String cls, String name, Object value) throws Exception {
        // Only fields declared by the named class itself are searched. Field.set widens but never
        // narrows, so a byte field needs a Byte value and an Integer fails.
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static Object field(Object target, String name) throws Exception {
        return field(target.getClass(), target, name);
    }

    private static Object field(Class<?> c, Object target, String name) throws Exception {
        // The superclass walk runs only for an instance target, and the first class declaring the
        // name wins. Static reads pass a null target and look only at the named class.
        while (target != null && !hasField(c, name)) {
            c = c.getSuperclass();
        }
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static boolean hasField(Class<?> c, String name) {
        for (Field f : c.getDeclaredFields()) {
            if (f.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static Object call(String cls, String name, Object... args) throws Exception {
        return invoke(type(cls), null, name, args);
    }

    public static Object invoke(Object target, String name, Object... args) throws Exception {
        return invoke(target.getClass(), target, name, args);
    }

    private static Object invoke(Class<?> c, Object target, String name, Object... args) throws Exception {
        // The first declared method with a matching name and argument count is called, and
        // overloads of equal arity are not told apart. Inherited methods are not searched.
        // Method.invoke unboxes Integer arguments into int parameters and wraps any exception
        // thrown by the game in InvocationTargetException.
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(c.getName() + "." + name);
    }
}
