/*
 * Shows a pickup whose red, green or blue frames rotate across spawns, and picks one of four
 * frames from its distance on each update, drawing only above the horizon.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// -----------------------------------------------------------------------
// DisarmPickup.java - Cycling color disarm pickup (red/green/blue).
// -----------------------------------------------------------------------
public final class DisarmPickup extends Actor {

    public static SpriteSheet redFrames;
    public static SpriteSheet greenFrames;
    public static SpriteSheet blueFrames;
    public byte colorIndex;
    public static byte nextColor = 0;

    public static void loadResources() {
        try {
            redFrames = ResourceLoader.loadSpriteSheet("/disarm_red.s2");
            greenFrames = ResourceLoader.loadSpriteSheet("/disarm_green.s2");
            blueFrames = ResourceLoader.loadSpriteSheet("/disarm_blue.s2");
        } catch (IOException e) {}
    }

    public static void unloadResources() {
        redFrames = null;
        greenFrames = null;
        blueFrames = null;
    }

    public DisarmPickup() {
        health = 6;
    }

    public final void spawn(int x, int y, int z) {
        super.spawn(x, y, z);
        // nextColor is shared by all pickups, so successive spawns get colors 0, 1, 2, 0 and so
        // on.
        colorIndex = nextColor++;
        if (nextColor > 2) nextColor = 0;
        sprite = (colorIndex == 0) ? redFrames : ((colorIndex == 1) ? greenFrames : blueFrames);
        baseHeight = 12288;
    }

    public final void update() {
        super.update();
        // Distance 768 gives (3072 >> 10) = 3; larger values clamp to 3.
        frame = (byte)((distance * 4) >> 10);
        if (frame < 0) frame = 0;
        if (frame >= 4) frame = 3;
    }

    public final void renderExtra(Graphics g) {
        int y = screenY - sprite.defaultOffsets[3];
        // Nothing is drawn once the sprite top falls below horizonY, and the clip keeps the frame
        // above it.
        if (y > horizonY) return;
        g.setClip(0, 0, MainCanvas.screenWidth, horizonY);
        sprite.drawFrame(g, screenX - (sprite.defaultOffsets[2] / 2), y, frame + 1, false);
    }
}
