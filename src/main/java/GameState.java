/*
 * Runs a game canvas on its own thread. init loads the saved values and two high-score tables from
 * record 1 of the "save" record store. resume shows the canvas and starts the loop, and run calls
 * the subclass's tick about every 50 ms, then repaints through an off-screen frame. Key presses
 * from the display thread set flags at once, but releases wait in a queue under a lock on the
 * release array and apply only after the next tick. shutdown ends the loop and writes the values
 * back, so init and saveValues must keep the same record layout.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: runs the frame loop (about 20 ticks a second), turns key presses into flags,
 * keeps the saved values and the high-score tables in a record store, and loads resources.
 */
public abstract class GameState extends Canvas implements Runnable {
    /**
     * Set at the end of init; it stays false when the screen reports no usable size.
     */
    public boolean initialized;

    public boolean exitRequested;

    public int state;

    /**
     * Read by the loop thread and by paint on the display thread; while false, neither tick nor
     * drawScreen runs.
     */
    public volatile boolean ready;

    public int screenWidth;

    public int screenHeight;

    public String version;

    public MidiPlayer currentMusic;

    /** One flag per key: set on press, cleared after the tick that follows the release. */
    public boolean confirmKey, cancelKey, actionKey, menuKey, keyUp, keyUpAlt, keyDown, keyDownAlt, keyLeft,
            keyLeftAlt, keyRight, keyRightAlt, key3, key7, key9, moveRequested, brakeReleased;

    /** Saved values by key; written to the record store by saveValues. */
    public int[] stored = new int[272];

    /**
     * Two high-score tables of eight rows each, kept row for row in step with entryScores.
     */
    private String[][] entryNames = new String[2][8];

    private int[][] entryScores = new int[2][8];

    private MIDlet owner;

    private Thread loop;

    /**
     * True from onPause until showNotify; the loop keeps repainting but skips tick.
     */
    private boolean suspended;

    /**
     * Set by hideNotify. The loop acts on it only if the canvas is still hidden when it next
     * checks.
     */
    private boolean pauseRequested;

    /**
     * Off-screen image that drawScreen renders into; created on the first paint at the screen's
     * size.
     */
    private Image frame;

    /**
     * Key codes released but not yet applied, guarded by synchronizing on this array;
     * releasedCount is how many are queued.
     */
    private int[] releasedKeys = new int[16];

    private int releasedCount;

    private Random generator = new Random();

    /**
     * sin(d) times 256, rounded to the nearest integer, for whole degrees 0 to 359; e.g. 30 gives
     * 128 and 270 gives -256.
     */
    private static int[] sine = new int[360];

    static {
        for (int i = 0; i < 360; i++)
            sine[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 256 + 0.5);
    }

    public abstract void tick();

    public abstract void drawScreen(Graphics g);

    public abstract void setMidlet(MIDlet m);

    public abstract void reset();

    public abstract void pause();

    public abstract void releaseMusic();

    public void init(MIDlet m) {
        owner = m;
        // Full-screen mode can change the canvas size, so the size is read after it.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        // A zero or negative size stops init here, before the subclass gets the MIDlet.
        if (screenWidth <= 0 || screenHeight <= 0)
            return;
        setMidlet(m);
        version = m.getAppProperty("MIDlet-Version");
        // A failure anywhere in the read is caught silently: values read before it stay, and the
        // rest keep their defaults.
        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            // Only record 1 is used. It holds 272 ints, then eight pairs of a UTF name and an int
            // score for table 0, then eight more for table 1.
            if (rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                for (int i = 0; i < stored.length; i++)
                    stored[i] = in.readInt();
                for (int t = 0; t < 2; t++)
                    for (int i = 0; i < 8; i++) {
                        entryNames[t][i] = in.readUTF();
                        entryScores[t][i] = in.readInt();
                    }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        initialized = true;
    }

    /**
     * Starts a thread only when none is running, so a repeated resume just shows the canvas again;
     * after shutdown, a later resume starts a new thread, which calls reset first.
     */
    public void resume(boolean freshInit) {
        Display.getDisplay(owner).setCurrent(this);
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    public void shutdown() {
        // Clearing loop makes run's loop == self check fail, so the thread stops after its current
        // iteration.
        loop = null;
        releaseMusic();
        if (currentMusic != null)
            currentMusic.release();
        saveValues();
    }

    public void quit() {
        exitRequested = true;
        shutdown();
        owner.notifyDestroyed();
    }

    public void onPause() {
        // Clears the flags so a key held when the app was paused does not stay set; suspended
        // stops ticks until showNotify.
        clearKeys();
        suspended = true;
    }

    /** Clears every key flag, so a key that left one screen does not fire on the next. */
    public void clearKeys() {
        confirmKey = cancelKey = actionKey = menuKey = keyUp = keyUpAlt = keyDown = keyDownAlt = false;
        keyLeft = keyLeftAlt = keyRight = keyRightAlt = key3 = key7 = key9 = moveRequested = false;
    }

    public void run() {
        reset();
        Thread self = Thread.currentThread();
        // Compares with the thread it runs on, so clearing or replacing loop ends this loop.
        while (loop == self) {
            long start = System.currentTimeMillis();
            // If showNotify came between the hide and this check, nothing happens; otherwise the
            // subclass pauses and the music stops.
            if (pauseRequested && !isShown()) {
                pauseRequested = false;
                pause();
                if (currentMusic != null)
                    currentMusic.stop();
            }
            // Cleared whether or not a pause happened, so a stale request is never acted on later.
            pauseRequested = false;
            if (ready && !suspended) {
                // Only keys released before this tick are let go after it, so every press is seen once.
                int released = releasedCount;
                tick();
                synchronized (releasedKeys) {
                    for (int i = 0; i < released; i++)
                        setKey(releasedKeys[i], false);
                    // Releases queued while tick ran are kept. E.g. with 2 queued before the tick
                    // and 1 more during it, the first two apply, the third moves to index 0 and
                    // releasedCount becomes 1.
                    System.arraycopy(releasedKeys, released, releasedKeys, 0, releasedCount - released);
                    releasedCount -= released;
                }
            }
            repaint();
            // serviceRepaints waits for paint to finish, so the frame time below includes drawing.
            serviceRepaints();
            // Sleeps for what is left of a 50 ms frame, at least 1 ms: a frame taking 30 ms sleeps
            // 20 ms, one taking 70 ms sleeps 1 ms.
            long rest = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        if (frame == null)
            frame = Image.createImage(screenWidth, screenHeight);
        // Before ready, the previous frame image is shown unchanged.
        if (ready)
            drawScreen(frame.getGraphics());
        g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void hideNotify() {
        if (loop != null && !suspended)
            pauseRequested = true;
    }

    protected void showNotify() {
        pauseRequested = false;
        // Music resumes only after a suspension by onPause, not after a plain hide.
        if (suspended) {
            suspended = false;
            if (currentMusic != null)
                currentMusic.play();
        }
    }

    /** A press takes back a release of the same key that no tick has applied yet (code 0 is no key). */
    protected void keyPressed(int keyCode) {
        synchronized (releasedKeys) {
            // Zeroing a pending release stops a quick release and press of the same key between
            // two ticks from clearing the new press.
            for (int i = 0; i < releasedCount; i++)
                if (releasedKeys[i] == keyCode)
                    releasedKeys[i] = 0;
            setKey(keyCode, true);
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (releasedKeys) {
            if (releasedCount < releasedKeys.length)
                releasedKeys[releasedCount++] = keyCode;
        }
    }

    /**
     * Number, star and pound keys and the codes -6, -21, -7 and -22 are matched first and return.
     * Any other code goes through getGameAction, which can throw for a code it does not know, such
     * as the 0 left by keyPressed; action then stays 0 and no flag changes.
     */
    private void setKey(int keyCode, boolean down) {
        switch (keyCode) {
        case KEY_NUM2: keyUpAlt = down; return;
        case KEY_NUM4: keyLeftAlt = down; return;
        case KEY_NUM5: menuKey = down; return;
        case KEY_NUM6: keyRightAlt = down; return;
        case KEY_NUM8: keyDownAlt = down; return;
        case KEY_NUM3: key3 = down; return;
        case KEY_NUM7: key7 = down; return;
        case KEY_NUM9: key9 = down; return;
        // Four keys share one flag, so releasing any of them clears it.
        case KEY_NUM0: case KEY_NUM1: case KEY_POUND: case KEY_STAR: moveRequested = down; return;
        case -6: case -21: confirmKey = down; return;
        case -7: case -22: cancelKey = down; return;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
        case UP: keyUp = down; break;
        case DOWN: keyDown = down; break;
        case LEFT: keyLeft = down; break;
        case RIGHT: keyRight = down; break;
        case FIRE: actionKey = down; break;
        }
    }

    public void storeValue(int key, int value) {
        stored[key] = value;
    }

    public int readValue(int key) {
        return stored[key];
    }

    /**
     * Writes in the same order init reads. A null name is replaced because writeUTF throws on
     * null.
     */
    public void saveValues() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < stored.length; i++)
                out.writeInt(stored[i]);
            for (int t = 0; t < 2; t++)
                for (int i = 0; i < 8; i++) {
                    out.writeUTF(entryNames[t][i] == null ? "" : entryNames[t][i]);
                    out.writeInt(entryScores[t][i]);
                }
            byte[] record = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("save", true);
            // The first save adds the record, which becomes ID 1 in a new store; later saves
            // overwrite record 1. Failures are swallowed and leave the old record.
            if (rs.getNumRecords() == 0)
                rs.addRecord(record, 0, record.length);
            else
                rs.setRecord(1, record, 0, record.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Puts a score into high-score table 0 or 1, highest first; returns its rank, or -1. */
    public int addEntry(int score, String name, int table) {
        int[] scores = entryScores[table];
        String[] names = entryNames[table];
        for (int rank = 0; rank < scores.length; rank++) {
            // Strict > ranks a new score below equal ones. With scores 900, 500, 300, 0, ... a
            // score of 500 takes rank 2, shifts 300 and the rows below down one, and drops the
            // last row. A score above no row, such as 0 here, returns -1.
            if (score > scores[rank]) {
                for (int i = scores.length - 1; i > rank; i--) {
                    scores[i] = scores[i - 1];
                    names[i] = names[i - 1];
                }
                scores[rank] = score;
                names[rank] = name;
                return rank;
            }
        }
        return -1;
    }

    public String getEntryName(int rank, int table) {
        return entryNames[table][rank];
    }

    public int getEntryScore(int rank, int table) {
        return entryScores[table][rank];
    }

    /** A uniform value from 0 to |n| - 1; 0 for n == 0. */
    public int random(int n) {
        if (n == 0)
            return 0;
        // >>> 1 clears the sign bit so the remainder is never negative; Math.abs makes random(-6)
        // give 0 to 5.
        return (generator.nextInt() >>> 1) % Math.abs(n);
    }

    /** Sine of an angle in degrees, with 256 standing for 1. */
    public static int sin(int degrees) {
        // The double modulo maps any angle into 0..359, e.g. -90 gives 270 and 450 gives 90.
        return sine[(degrees % 360 + 360) % 360];
    }

    /** Integer square root, rounded down; 0 for n <= 0. */
    public static int sqrt(int n) {
        int root = 0;
        // Tries the root's bits from 2^15 down, keeping each bit whose square stays within n; n =
        // 50 keeps 4, 2 and 1 for a root of 7. The long product avoids int overflow.
        for (int bit = 1 << 15; bit > 0; bit >>= 1)
            if ((long) (root + bit) * (root + bit) <= n)
                root += bit;
        return root;
    }

    public Image loadImage(String name) {
        try {
            // The name is a resource path below the jar root with ".png" added; any failure,
            // including a missing resource, gives null.
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /** The variant image, of the base image's geometry; the base where the variant is missing. */
    public Image loadImageVariant(String base, String variant) {
        Image image = loadImage(variant);
        return image != null ? image : loadImage(base);
    }

    public LevelReader loadData(String name) {
        try {
            // Any failure, including a missing resource, gives null. The whole resource is read
            // into memory before LevelReader wraps it; read returns -1 at the end, which ends the
            // loop.
            InputStream in = getClass().getResourceAsStream("/" + name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n; (n = in.read(chunk)) > 0;)
                bytes.write(chunk, 0, n);
            in.close();
            return new LevelReader(bytes.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    public MidiPlayer loadMusic(String name) {
        return new MidiPlayer(this, name);
    }
}
