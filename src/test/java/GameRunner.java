import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the real MIDlet in MicroEmulator inside the test's JVM and plays it through its keys. */
public class GameRunner {
    /**
     * These are the key codes the emulator passes. -6 and -7 hit GameState's confirm and cancel
     * cases.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    public ExtendTorpedoMidlet midlet;

    /** Points the emulator's home, where the file record store lives, at target/home, and empties its record stores. */
    public static void freshInstallation() {
        File home = new File("target/home");
        // user.home must be set before the emulator starts, so its file record stores land under
        // target/home. Deleting the files gives a first run.
        System.setProperty("user.home", home.getAbsolutePath());
        File[] suites = new File(home, ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++)
            if (suites[i].getName().startsWith("suite-"))
                for (File store : suites[i].listFiles())
                    store.delete();
    }

    /** Starts the MIDlet; a later start of the same installation sees its saves. */
    public static GameRunner start() throws Exception {
        // The system class loader lets the test reflect on the game's own classes. File record
        // stores keep saves across starts. The 240 x 320 device matches pixels().
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "--resizableDevice", "240", "320", "--propertiesjad", "src/main/manifest/MANIFEST.MF",
                "ExtendTorpedoMidlet"});
        GameRunner runner = new GameRunner();
        runner.midlet = (ExtendTorpedoMidlet) MIDletBridge.getCurrentMIDlet();
        // This waits up to about 2 seconds for a current screen, then returns even if there is
        // none.
        for (int i = 0; i < 100 && runner.current() == null; i++)
            Thread.sleep(20);
        return runner;
    }

    /** Starts the MIDlet and passes the advert and the splash; returns once the loader has finished. */
    public static GameRunner boot() throws Exception {
        GameRunner runner = start();
        runner.press(FIRE);
        runner.waitFor(3, 3000);
        runner.press(FIRE);
        long end = System.currentTimeMillis() + 15000;
        // States 1 and 3, or a game not yet ready, count as still loading.
        while (runner.game().state == 3 || runner.game().state == 1 || !runner.game().ready) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("still loading: state " + runner.game().state);
            Thread.sleep(20);
        }
        return runner;
    }

    /** A fresh installation started and taken to the main menu. */
    public static GameRunner atMainMenu() throws Exception {
        freshInstallation();
        GameRunner runner = boot();
        runner.toMainMenu();
        return runner;
    }

    /** From the start screens of a boot to the main menu: the language (first run only), sound on, the title (whose images take a while on a slow JVM). */
    public void toMainMenu() throws Exception {
        if (game().state == 2) {
            press(FIRE);
            waitFor(6, 3000);
        }
        press(FIRE);
        waitFor(5, 8000);
        press(FIRE);
        waitFor(8, 3000);
        // The pause lets the menu settle before choose reads selectedIndex.
        Thread.sleep(300);
    }

    /** Moves the main menu's cursor to an entry and chooses it. */
    public void choose(int entry) throws Exception {
        // selectedIndex is read again after each press, which waits 150 ms for the tick to move
        // the cursor.
        while (((Integer) field("selectedIndex")) < entry)
            press(DOWN);
        while (((Integer) field("selectedIndex")) > entry)
            press(UP);
        press(FIRE);
    }

    /** Holds a key down for a while. */
    public void hold(int keyCode, long millis) throws Exception {
        Canvas canvas = (Canvas) current();
        // The key methods run on the test thread, beside the game loop. GameState guards the
        // release queue with a lock for this.
        invoke(canvas, "keyPressed", keyCode);
        Thread.sleep(millis);
        invoke(canvas, "keyReleased", keyCode);
        // Releases apply only after the next tick. 150 ms is three 50 ms ticks, so the release is
        // seen before any next key.
        Thread.sleep(150);
    }

    /** The colours of what the game last drew, copied on the display's thread between two paints, never from a half-drawn frame. */
    public int[] pixels() throws Exception {
        final Image frame = (Image) get(game(), GameState.class, "frame");
        final int[] rgb = new int[240 * 320];
        final CountDownLatch copied = new CountDownLatch(1);
        // callSerially runs the copy on the display thread, between paints, so a frame is never
        // copied half drawn.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                frame.getRGB(rgb, 0, 240, 0, 0, 240, 320);
                copied.countDown();
            }
        });
        if (!copied.await(3, TimeUnit.SECONDS))
            throw new AssertionError("the display did not run the frame's copy");
        return rgb;
    }

    public boolean shows(int rgb) throws Exception {
        for (int pixel : pixels())
            if ((pixel & 0xFFFFFF) == rgb)
                return true;
        return false;
    }

    public void set(String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared in FontRenderer itself, not inherited ones.
        Field f = FontRenderer.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(game(), value);
    }

    /** Calls one of the game's own methods by name. */
    public Object call(String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : FontRenderer.class.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(game(), args);
            }
        throw new NoSuchMethodException(name);
    }

    public Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    public FontRenderer game() {
        return (FontRenderer) get(midlet, start.class, "game");
    }

    /** Presses and releases keys on the current screen, one after the other. */
    public void press(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            Canvas canvas = (Canvas) current();
            invoke(canvas, "keyPressed", keyCode);
            invoke(canvas, "keyReleased", keyCode);
            Thread.sleep(150);
        }
    }

    /** Waits until the game is ready in the given state and still is a moment later (a screen passed on the way, as the short pause before a screen, does not count); fails after the timeout. */
    public void waitFor(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            // The inner loop waits for the state. The outer loop makes it still hold 100 ms later.
            while (!(game().state == state && game().ready)) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("state " + game().state + " instead of " + state);
                Thread.sleep(20);
            }
            Thread.sleep(100);
        } while (!(game().state == state && game().ready));
    }

    public Object field(String name) {
        return get(game(), FontRenderer.class, name);
    }

    public void stop() {
        midlet.destroyApp(true);
    }

    static Object get(Object target, Class type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void invoke(Canvas canvas, String method, int keyCode) throws Exception {
        // keyPressed and keyReleased are protected. The lookup is on Canvas, and the call still
        // runs the game's override.
        java.lang.reflect.Method m = Canvas.class.getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(canvas, keyCode);
    }
}
