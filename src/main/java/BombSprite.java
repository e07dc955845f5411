/*
 * Runs a bomb effect in two phases picked by phase: phase 0 shows one of four bomb frames chosen
 * from distance, and any other phase plays three explosion frames over 24 updates and then moves
 * the effect far behind the player. triggerBomb can spawn the effect through RoadStage's pool and
 * always starts a four-step flash that drawFlash fades, resetting the road segment edges on its
 * last step. The sheets are static and are loaded once for every instance.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// -----------------------------------------------------------------------
// BombSprite.java - Bomb effect with pre-explosion and explosion animation.
// -----------------------------------------------------------------------
public final class BombSprite extends Actor {

    public static SpriteSheet bombAnim;
    public static SpriteSheet explosionAnim;
    public byte phase;
    public boolean armed;
    public short explosionTimer;

    public static void loadResources() {
        try {
            // Outside game mode 0, bombAnim stays null.
            bombAnim = (RoadStage.gameMode == 0) ? ResourceLoader.loadSpriteSheet("/bomb.s2") : null;
            explosionAnim = ResourceLoader.loadSpriteSheet("/explosion.s2");
        } catch (IOException e) {}
    }

    public static void unloadResources() {
        bombAnim = null;
        explosionAnim = null;
    }

    public BombSprite() {
        health = 5;
    }

    public final void spawn(int x, int y, int z) {
        super.spawn(x, y, z);
        sprite = (phase == 0) ? bombAnim : explosionAnim;
        explosionTimer = 0;
        // Every spawn re-arms the effect; triggerBomb may clear armed right after spawning.
        armed = true;
    }

    public final void update() {
        super.update();

        if (phase != 0) {
            // Explosion phase
            explosionTimer++;
            if (armed) depth += HugoPlayer.scrollSpeed;
            // Timer 8 gives frame 1, 16 gives 2, and 24 gives 3, which is clamped to 2 below.
            frame = (byte)((explosionTimer * 3) / 24);
            if (frame < 0) frame = 0;
            if (frame >= 3) frame = 2;
            if (explosionTimer >= 24) depth = HugoPlayer.distance - 1048576;
            return;
        }

        // Pre-explosion phase
        frame = (byte)((distance * 4) >> 10);
        // Distance 512 gives (2048 >> 10) = 2; 1024 or more clamps to frame 3.
        if (frame < 0) frame = 0;
        if (frame >= 4) frame = 3;
    }

    public final void renderExtra(Graphics g) {
        int y = screenY - sprite.defaultOffsets[3];
        if (y > horizonY) return;
        g.setClip(0, 0, MainCanvas.screenWidth, horizonY);
        // drawFrame takes one-based indexes, where 0 draws nothing.
        sprite.drawFrame(g, screenX - (sprite.defaultOffsets[2] / 2), y, frame + 1, false);
    }

    public static void triggerBomb(int x, int y, int z, boolean spawnGroup, boolean isArmed) {
        if (spawnGroup) {
            int f = RoadStage.spawnObject(7, x, y, z);
            RoadStage.effectPool[f].armed = isArmed;
        }
        RoadStage.overlayTimer = 4;
    }

    public static void drawFlash(Graphics g) {
        // Timer 4 gives full white 255, 3 gives 249, and 1 gives 237.
        int fade = 255 - (4 - RoadStage.overlayTimer) * 6;
        g.setColor(fade, fade, fade);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        RoadStage.overlayTimer--;
        if (RoadStage.overlayTimer == 0) {
            for (int i = 0; i < 100; i++) {
                RoadStage.segmentLeftX[i] = 0;
                RoadStage.segmentRightX[i] = (short)MainCanvas.screenWidth;
            }
        }
    }
}
