/*
 * A single GameCanvas that hands drawing to the current Renderable scene, or fills the screen
 * black when there is none, then flushes the off-screen buffer to the display. The key callbacks
 * keep a static bitmask of held keys in keyMask, and pressing any key resumes a paused game;
 * hideNotify suspends it. getInstance and createInstance set the static screenWidth and
 * screenHeight that Entity uses for projection. renderWithPhase is the per-frame path and draws
 * nothing while no mode is set or the game is paused.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {

        private static GameScreen instance = null;

    private static Renderable scene = null;
    public static int keyMask;
        public static int screenWidth;
    public static int screenHeight;

    public GameScreen() {
        super(false); // suppressKeyEvents = false (we want key events)
    }

    // === paint() ===
    public final void paint(Graphics g) {
        if (scene != null) {
            scene.paint(g);
        } else {
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        flushGraphics();
    }

    public final void renderFrame() {
        paint(getGraphics());
    }

    /**
     * Same drawing as paint but without flushGraphics; the caller must flush before the frame is
     * shown.
     */
    public final void drawFrame() {
        Graphics g = getGraphics();
        if (scene != null) {
            scene.paint(g);
        } else {
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    public final Graphics graphicsContext() {
        return getGraphics();
    }

    // === Scene Management ===
    public static void setScene(Renderable s) {
        scene = s;
    }

    /**
     * Records the screen size only when the instance is first created, whereas createInstance
     * reads it again on every call.
     */
    public static GameScreen getInstance() {
        if (instance == null) {
            instance = new GameScreen();
            screenWidth = instance.getWidth();
            screenHeight = instance.getHeight();
        }
        return instance;
    }

    public static void createInstance() {
        if (instance == null) {
            instance = new GameScreen();
        }
        screenWidth = instance.getWidth();
        screenHeight = instance.getHeight();
    }

    public final synchronized void keyPressed(int keyCode) {
        // OR sets the key's bits; unmapped codes add 0. Any key resumes a paused game.
        keyMask |= keyToMask(keyCode);
        if (GameData.paused) Game.resumeGame();
    }

    public final synchronized void keyReleased(int keyCode) {
        // ~(~keyMask | m) equals keyMask & ~m, so only this key's bits are cleared. For example,
        // 0x124 with KEY_NUM6 (32) released becomes 0x104.
        keyMask = ~(~keyMask | keyToMask(keyCode));
    }

    // Negative codes are the device's navigation and soft keys
    private static int keyToMask(int keyCode) {
        // Several codes share one bit, for example -5, KEY_NUM0 and KEY_NUM5 all give 256, so
        // either key counts as the same input.
        switch (keyCode) {
            case -7:
                return 1024;
            case -6:
                return 512;
            case -5:
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM5:
                return 256;
            case -4:
            case Canvas.KEY_NUM6:
                return 32;
            case -3:
            case Canvas.KEY_NUM4:
                return 4;
            case -2:
            case Canvas.KEY_NUM8:
                return 64;
            case -1:
                return 2;
            case Canvas.KEY_NUM1:
                return 2048;
            case Canvas.KEY_NUM2:
                return 4098;
            default:
                return 0;
        }
    }
    /**
     * Stored and then passed to the scene's paintFrame.
     */
    public int renderPhase=0;

    public final void renderWithPhase(int phase) {
        renderPhase = phase;

        // While currentMode is modeNone or the game is suspended, nothing is drawn or flushed.
        if (GameData.currentMode == GameData.modeNone)
            return;

        if (GameData.paused) return;

        if (scene != null) {
            scene.paintFrame(getGraphics(), renderPhase);
        } else {
            getGraphics().setColor(0x000000);
            getGraphics().fillRect(0, 0, getWidth(), getHeight());
        }

        flushGraphics();
    }
    public static void vibrate(int duration) {
        // Vibration is tied to the musicOn setting; any exception from the display is swallowed,
        // so a vibration failure does not interrupt the caller.
        if (!GameData.musicOn) {
            return;
        }

        try {
            Display.getDisplay(Game.instance).vibrate(duration);
        } catch (Exception e) {
        }
    }

    /**
     * The platform calls this when the canvas is hidden, so the game is suspended.
     */
    public final void hideNotify() {
        Game.suspendGame();
    }
}
