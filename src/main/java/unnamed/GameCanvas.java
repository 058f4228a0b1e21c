/*
 * Runs a full-screen MIDP canvas whose own thread drives a fixed-rate loop: on each visible pass
 * it updates the current Scene unless paused, repaints synchronously and sleeps out the rest of
 * framePeriod. Key events are mapped through keyMap into bits of keyState, which Scenes query with
 * isKeyDown and which also resets idleMillis. hideNotify and showNotify switch visibility and
 * scene activity, and shutdown sets a flag that ends the loop; the loop then clears the scene,
 * drops the singleton and may destroy the MIDlet. The constructor is private, so launch is the
 * only way to create the canvas; static helpers handle media players, big-endian ints, record
 * stores and resource bytes.
 */
package unnamed;

import app.App;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    // ── Singleton ────────────────────────────────────────
    public static GameCanvas instance;

    // ── Lifecycle flags ──────────────────────────────────
    private boolean      destroyOnExit;
    private boolean      stopRequested;
    public  boolean      paused;
    public  boolean      visible;

    // ── Input ────────────────────────────────────────────
    public  byte[]       keyMap;   // [0..14]=single keys, [15..18]=key combinations
    /**
     * Bit i is set while the key stored in keyMap[i] is held. Combination entries set two bits at
     * once: 5 is bits 0 and 2, 9 is bits 0 and 3, 6 is bits 1 and 2, and 10 is bits 1 and 3.
     */
    public  short        keyState;

    // ── Main loop ────────────────────────────────────────
    public  long         framePeriod;   // ms per frame (66 = ~15 FPS)

    // ── Active scene ─────────────────────────────────────
    public  Scene        screen;
    private boolean      screenPreloaded;
    private MIDlet       midlet;

    // ── Back-buffer (non-double-buffer devices) ──────────
    private Image        backBuffer;
    private Graphics     backGraphics;

    // ── Global timing (shared across scenes) ─────────────
    public static long elapsedMillis;
    /**
     * Refreshed only on visible passes, so while hidden it keeps the start time of the last drawn
     * frame.
     */
    public static long lastFrameStart;
    public static long currentTime;

    // ── Input idle counter ───────────────────────────────
    public int idleMillis;

    // ── Boot ─────────────────────────────────────────────

    private GameCanvas(MIDlet m) {
        midlet        = m;
        destroyOnExit = true;
        stopRequested = false;
        paused        = false;
        visible       = true;
        keyState      = 0;
        framePeriod   = 66;

        setFullScreenMode(true);
        // keyPressed and keyReleased index this array up to 18, so the resource must hold at least
        // 19 bytes.
        keyMap        = readResource("/keymap.bin");
    }

    /**
     * Creates a GameCanvas, wires it to the Display, starts the game loop thread.
     */
    public static GameCanvas launch(MIDlet m) {
        instance = new GameCanvas(m);
        Display.getDisplay(m).setCurrent(instance);
        // The instance is assigned and made current before the thread starts, so run and paint
        // both see the same singleton.
        new Thread(instance).start();
        return instance;
    }

    // ── Rendering ────────────────────────────────────────

    public final void paint(Graphics g) {
        // setScreen may run on another thread, so the scene is read once.
        Scene screen = this.screen;
        if (!visible || screen == null) return;

        if (isDoubleBuffered()) {
            screen.render(g);
        } else {
            if (backBuffer == null) {
                // The back buffer is created once at a fixed 176x208 size and reused; anchor 0
                // draws it at the top-left corner.
                backBuffer   = Image.createImage(176, 208);
                backGraphics = backBuffer.getGraphics();
            }
            screen.render(backGraphics);
            g.drawImage(backBuffer, 0, 0, 0);
        }
    }

    // ── Main loop ────────────────────────────────────────

    public final void run() {
        while (!stopRequested) {
            long t0;
            if (visible) {
                lastFrameStart = t0 = System.currentTimeMillis();

                if (!paused && screen != null) {
                    screen.update();
                }

                repaint();
                // This blocks until paint has finished, so the measured frame time includes
                // rendering.
                serviceRepaints();

                long dt = System.currentTimeMillis() - t0;
                // For example, if the update and paint take 20 ms, the loop sleeps 46 ms; if they
                // take 80 ms, it does not sleep and that frame runs long.
                if (dt < framePeriod) {
                    try { Thread.sleep(framePeriod - dt); } catch (InterruptedException ignored) {}
                }
            } else {
                // While hidden, the loop polls every millisecond and neither updates nor paints.
                try { Thread.sleep(1); } catch (InterruptedException ignored) {}
            }

            // Update global timing
            long previousTime = currentTime;
            currentTime   = System.currentTimeMillis();
            // On a visible pass this is the full frame time including the sleep; while hidden it
            // keeps growing because lastFrameStart is not refreshed.
            elapsedMillis = currentTime - lastFrameStart;
            // While hidden, only the time since the previous pass is added, so each millisecond
            // counts once.
            idleMillis    = (int)(idleMillis + currentTime - Math.max(previousTime, lastFrameStart));
            // On a visible pass the frame starts after the previous pass ended, so the whole frame
            // is added (for example, 66 ms). Any held bit resets the counter, so it measures only
            // time with no key down.
            if (keyState != 0) idleMillis = 0;
        }

        paused        = false;
        stopRequested = false;
        // This unloads the scene unless it arrived already loaded, then the singleton is dropped.
        setScreen(null);
        instance = null;
        if (destroyOnExit) midlet.notifyDestroyed();
    }

    // ── Public control ───────────────────────────────────

    public final synchronized void shutdown(boolean destroy) {
        destroyOnExit = destroy;
        // This is only a request: the loop finishes its current pass before it checks the flag.
        stopRequested = true;
    }

    public final synchronized void setScreen(Scene s) {
        if (screen != null) {
            // A scene is unloaded only if this canvas loaded it, so a scene passed in already
            // loaded stays loaded.
            if (!screenPreloaded) screen.unload();
            screen = null;
        }
        if (s == null) return;

        screenPreloaded = s.loaded;
        if (!screenPreloaded) s.load();
        // If the scene is not ready, screen stays null, so update is skipped and paint draws
        // nothing.
        if (s.isReady()) {
            // A scene installed while hidden starts inactive, matching what hideNotify does to the
            // current scene.
            if (!visible) s.setActive(false);
            screen = s;
        }
    }

    // ── Input ────────────────────────────────────────────

    public final void keyPressed(int keyCode) {
        int key = App.minisoyoKeyConvert(keyCode);
        boolean matched = false;
        // The scan runs from index 14 down and stops at the first match, so a code listed twice
        // sets only its higher bit. Combination entries are checked only when no single key
        // matches.
        for (int i = 14; i >= 0; i--) {
            if (key == keyMap[i]) {
                keyState |= (1 << i);
                matched = true;
                break;
            }
        }
        if (!matched) {
            if      (key == keyMap[15]) keyState |=  5;
            else if (key == keyMap[16]) keyState |=  9;
            else if (key == keyMap[17]) keyState |=  6;
            else if (key == keyMap[18]) keyState |= 10;
        }
    }

    public final void keyReleased(int keyCode) {
        int key = App.minisoyoKeyConvert(keyCode);
        boolean matched = false;
        for (int i = 14; i >= 0; i--) {
            if (key == keyMap[i]) {
                // The same scan order as keyPressed is used, so a release clears exactly the bit
                // its press set.
                keyState &= ~(1 << i);
                matched = true;
                break;
            }
        }
        if (!matched) {
            if      (key == keyMap[15]) keyState &= ~ 5;
            else if (key == keyMap[16]) keyState &= ~ 9;
            else if (key == keyMap[17]) keyState &= ~ 6;
            else if (key == keyMap[18]) keyState &= ~10;
        }
    }

    public final boolean isKeyDown(int key) {
        // The argument is a bit index from 0 to 14, not a device key code.
        return (keyState & (1 << key)) != 0;
    }

    // ── Lifecycle notifications ──────────────────────────

    public final void hideNotify() {
        visible = false;
        // With a scene present, showNotify leaves paused set, so updates stay stopped until the
        // public paused field is cleared.
        paused  = true;
        if (screen != null) screen.setActive(false);
    }

    public final void showNotify() {
        visible = true;
        if (screen != null) screen.setActive(true);
        else                paused = false;
    }

    // ── Resource helpers ─────────────────────────────────

    private Object createPlayer(String path, String contentType) {
        Player player = null;
        try {
            InputStream in = getClass().getResourceAsStream(path);
            if (in != null) {
                // Returns null when the resource is missing or when creating the player throws.
                player = Manager.createPlayer(in, contentType);
            }
        } catch (Exception ignored) {}
        return player;
    }

    private static void prefetchAndStart(Object playerObj, int loopFlag) {
        if (playerObj == null) return;
        try {
            Player p = (Player) playerObj;
            // Only bit 0 of loopFlag is read; it makes playback loop indefinitely.
            if ((loopFlag & 1) != 0) p.setLoopCount(-1);
            p.prefetch();
            p.start();
        } catch (Exception ignored) {}
    }

    private static void haltPlayer(Object playerObj) {
        if (playerObj == null) return;
        try {
            ((Player) playerObj).stop();
        } catch (Exception ignored) {}
    }

    // Public wrappers
    public final Object loadPlayer(String path, String type) { return createPlayer(path, type); }
    public final void startPlayer(Object p, int flags)       { prefetchAndStart(p, flags); }
    public final void stopPlayer(Object p)                   { haltPlayer(p); }

    // ── Byte helpers ─────────────────────────────────────

    /** Write big-endian int into array at offset. */
    public static void writeInt(int value, byte[] arr, int offset) {
        // For example, 0x01020304 is stored as the bytes 01, 02, 03 and 04.
        arr[offset]   = (byte)(value >>> 24);
        arr[offset+1] = (byte)(value >>> 16);
        arr[offset+2] = (byte)(value >>>  8);
        arr[offset+3] = (byte) value;
    }

    /** Read big-endian int from array at offset. */
    public static int readInt(byte[] arr, int offset) {
        // Masking with 0xFF prevents sign extension; without it, the byte 0x80 would become
        // 0xFFFFFF80 and overwrite the higher bytes.
        return  (arr[offset]   & 0xFF) << 24 |
                (arr[offset+1] & 0xFF) << 16 |
                (arr[offset+2] & 0xFF) <<  8 |
                (arr[offset+3] & 0xFF);
    }

    // ── Persistence helpers ──────────────────────────────

    public static byte[][] readRecords(String name) {
        byte[][] result = null;
        try {
            // The store is created if it does not exist, so an empty store returns a zero-length
            // array; any exception returns null.
            RecordStore rs = RecordStore.openRecordStore(name, true);
            int n = rs.getNumRecords();
            result = new byte[n][];
            for (int i = 0; i < n; i++) {
                // Record IDs start at 1, and this reads IDs 1 to n as consecutive.
                result[i] = rs.getRecord(i + 1);
            }
            rs.closeRecordStore();
        } catch (Exception ignored) {}
        return result;
    }

    public static void writeRecords(String name, byte[][] records) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            for (int i = 0; i < records.length; i++) {
                // Records are matched by position: existing IDs are overwritten and new ones
                // appended. For example, writing 2 records to a store that holds 3 replaces IDs 1
                // and 2 and leaves ID 3 as it was.
                if (rs.getNumRecords() < i + 1) {
                    rs.addRecord(records[i], 0, records[i].length);
                } else {
                    rs.setRecord(i + 1, records[i], 0, records[i].length);
                }
            }
        } catch (Exception ignored) {
        } finally {
            // The store is closed on the error path too.
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception ignored) {}
        }
    }

    // ── Stream / resource loading ────────────────────────

    public static final void readFully(InputStream in, byte[] buf, int offset, int len) throws IOException {
        while (len > 0) {
            int n = in.read(buf, offset, len);
            // A negative count means the stream ended before len bytes arrived; a read of zero
            // bytes simply loops again.
            if (n < 0) throw new EOFException();
            offset += n;
            len    -= n;
        }
    }

    /**
     * Reads a resource into a byte array; stops after the first short read.
     */
    private byte[] readResource(String path) {
        byte[] result = null;
        InputStream in = getClass().getResourceAsStream(path);
        if (in != null) {
            try {
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    // The array is grown by copying the old bytes and the new chunk into a fresh
                    // array on each read.
                    byte[] merged = new byte[(result != null ? result.length : 0) + n];
                    if (result != null) System.arraycopy(result, 0, merged, 0, result.length);
                    System.arraycopy(buf, 0, merged, result != null ? result.length : 0, n);
                    result = merged;
                    // For example, a 1500-byte resource read as 1024 bytes and then 476 bytes
                    // stops after the second read.
                    if (n < buf.length) break;
                }
                in.close();
            } catch (IOException ignored) {}
        }
        return result;
    }
}
