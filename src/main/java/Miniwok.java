/*
 * Moves a walking enemy one step closer on every update. Far beyond the player it paces between
 * worldX -64 * 1024 and 64 * 1024. Within 300 * 1024 of the player it slides sideways toward the
 * player's x. Its frame and flip follow distance and facing.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// -----------------------------------------------------------------------
// Miniwok.java - Walking enemy that moves toward the player horizontally.
// -----------------------------------------------------------------------
public final class Miniwok extends Actor {

    public static SpriteSheet walkFrames;
    public static short spawnCount = 0;
    public byte facing = 0;

    public static void loadResources() {
        try {
            walkFrames = ResourceLoader.loadSpriteSheet("/miniwok.s2");
        } catch (IOException e) {}
    }

    public static void unloadResources() {
        walkFrames = null;
    }

    public Miniwok() {
        health = 0;
        alive = true;
    }

    public final void spawn(int x, int y, int z) {
        super.spawn(x, y, z);
        sprite = walkFrames;
        // The static spawnCount alternates the starting direction between spawns.
        facing = (byte)(spawnCount % 2);
        spawnCount++;
        scale = 170;
    }

    public final void update() {
        // Horizontal movement toward player
        if (depth > RoadStage.playerPos + 300 * 1024) {
            // Far away - wander back and forth
            if (facing == 0) {
                worldX -= 10 * 256;
                if (worldX < -64 * 1024) facing = 1;
            } else {
                worldX += 10 * 256;
                if (worldX > 64 * 1024) facing = 0;
            }
        } else {
            // Approach player
            int px = HugoPlayer.posX;
            if (px < worldX) {
                worldX -= 10 * 256;
                // Steps are 2560 units and never overshoot: worldX 1000 with the player at 0 goes
                // to -1560, then clamps to 0.
                if (worldX < px) worldX = px;
            } else if (px > worldX) {
                worldX += 10 * 256;
                if (worldX > px) worldX = px;
            }
        }

        // Move toward player in Z
        depth -= 4 * 256;
        super.update();

        // Distance 512 gives frame 3; 1024 or more clamps to 5.
        frame = (byte)((distance * 6) >> 10);
        if (frame < 0) frame = 0;
        if (frame >= 6) frame = 5;
    }

    public final void renderExtra(Graphics g) {
        int y = screenY - sprite.defaultOffsets[3];
        if (y > horizonY) return;
        g.setClip(0, 0, MainCanvas.screenWidth, horizonY);
        // facing 1 draws the frame mirrored.
        sprite.drawFrame(g, screenX - (sprite.defaultOffsets[2] / 2), y, frame + 1, facing == 1);
    }
}
