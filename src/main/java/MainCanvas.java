/*
 * A single GameCanvas that paints according to the static screenState, either through the current
 * Renderable scene or through static painters on Game, RoadStage and MenuScreen. A state with
 * nothing to draw clears to black. Key events build keyMask, with one bit group per mapped key.
 * getInstance and init create the one instance and cache the screen size in screenWidth and
 * screenHeight. repaintWithState paints one frame in a forced state and then restores the previous
 * one.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas {
    public static int screenWidth;
    public static int screenHeight;
    private static MainCanvas instance = null;
    /**
     * Chooses the paint branch; states 2 and 12, and states 0, 1 or default with no scene, fill
     * the screen with black.
     */
    public static int screenState = 0;
    public static int keyMask;
    private static Renderable scene = null;
    /**
     * The argument passed to scene.paintFrame when painting in state 1.
     */
    public int pendingArg = 0;

    public MainCanvas() {
        super(false);
    }

    public final void paint(Graphics g) {
        switch (screenState) {
            case 0:
                if (scene != null) {
                    scene.paint(g);
                    return;
                }
                break;
            case 1:
                if (scene != null) {
                    scene.paintFrame(g, this.pendingArg);
                    return;
                }
                break;
            case 2:
            case 12:
                break;
            // State 3 draws the HUD and menu text over the scene, plus a button frame in the lower
            // left while wrapPhase is 1.
            case 3:
                if (scene != null) {
                    scene.paint(g);
                }
                RoadStage.drawHud(g);
                MenuScreen.drawText(g);
                if (MenuScreen.wrapPhase == 1) {
                    MenuScreen.menuButtons.drawFrame(g, 2, screenHeight - 2 - MenuScreen.menuButtons.defaultOffsets[3], 3, false);
                }
                return;
            case 4:
                if (scene != null) {
                    scene.paint(g);
                }
                Game.paintFrame(g);
                return;
            case 5:
                Game.paintStage(g);
                return;
            case 6:
                Game.paintLevelScreen(g);
                return;
            case 7:
                Game.paintNameEntry(g);
                return;
            case 8:
                Game.paintLoading(g);
                return;
            case 9:
                Game.paintSplash(g);
                return;
            case 10:
                Game.paintIntro(g);
                return;
            case 11:
                Game.paintCredits(g);
                return;
            default:
                if (scene != null) {
                    scene.paint(g);
                    return;
                }
                break;
        }
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * serviceRepaints waits for the paint to finish, so the forced state covers this frame and the
     * old state is back before the method returns.
     */
    public final void repaintWithState(int forceState) {
        int oldState = screenState;
        screenState = forceState;
        repaint();
        serviceRepaints();
        screenState = oldState;
    }

    public static void setScene(Renderable newScene) {
        scene = newScene;
    }

    /**
     * Any key press during a pause resumes the game, as well as adding its bits to the mask.
     */
    public final synchronized void keyPressed(int keyCode) {
        keyMask |= keyToMask(keyCode);
        if (GameData.paused) {
            Game.resumeGame();
        }
    }

    public final synchronized void keyReleased(int keyCode) {
        // Clears only the released key's bits. For example, mask 292 (256+32+4) with '6' (32)
        // released leaves 260.
        keyMask &= ~keyToMask(keyCode);
    }

    /**
     * Unmapped codes give 0, so they leave keyMask unchanged. '0', '5' and -5 share bit 256. '2'
     * gives 4098, which is 4096 plus 2, so it also sets the bit that -1 sets.
     */
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case -7:
                return 1024;
            case -6:
                return 512;
            case -5:
            case '0':
            case '5':
                return 256;
            case -4:
            case '6':
                return 32;
            case -3:
            case '4':
                return 4;
            case -2:
            case '8':
                return 64;
            case -1:
                return 2;
            case '1':
                return 2048;
            case '2':
                return 4098;
            default:
                return 0;
        }
    }

    /**
     * pendingArg is stored even when no repaint follows, which happens in mode none or while
     * paused.
     */
    public final void onStateChange(int arg) {
        this.pendingArg = arg;
        if (GameData.currentMode == GameData.modeNone) {
            return;
        }
        if (GameData.paused) {
            return;
        }
        repaintWithState(1);
    }

    /**
     * Called when the canvas leaves the screen, and suspends the game.
     */
    public final void hideNotify() {
        Game.suspendGame();
    }

    /**
     * Unlike init, this reads the screen size only when it creates the instance.
     */
    public static MainCanvas getInstance() {
        if (instance == null) {
            instance = new MainCanvas();
            screenWidth = instance.getWidth();
            screenHeight = instance.getHeight();
        }
        return instance;
    }

    public static void init() {
        if (instance == null) {
            instance = new MainCanvas();
        }
        screenWidth = instance.getWidth();
        screenHeight = instance.getHeight();
    }
}
