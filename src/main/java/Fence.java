/*
 * Animates a roadside pair of posts, one at screenX and a mirrored one at rightX, with a sagging
 * three-segment wire between them that switches on and off at random intervals. update advances a
 * countdown, random-walks the sway values and derives rightX and the frame from distance;
 * renderExtra reads those values, so update must run before drawing. Nothing is animated or drawn
 * while the sprite top lies below horizonY.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// -----------------------------------------------------------------------
// Fence.java - Animated fence with wire connections between pairs.
// -----------------------------------------------------------------------
public final class Fence extends Actor {

    public static SpriteSheet fenceFrames;
    public short rightX;
    public boolean wired;
    public byte timer;
    public byte leftSway;
    public byte midSway;
    public byte rightSway;

    public static void loadResources() {
        try {
            fenceFrames = ResourceLoader.loadSpriteSheet("/fence.s2");
        } catch (IOException e) {}
    }

    public static void unloadResources() {
        fenceFrames = null;
    }

    public Fence() {
        health = 4;
    }

    public final void spawn(int x, int y, int z) {
        super.spawn(x, y, z);
        sprite = fenceFrames;
        // worldX is overwritten after super.spawn, so every fence starts at -70 * 1024.
        worldX = -70 * 1024;
        wired = false;
        timer = 0;
    }

    public final void update() {
        super.update();
        int y = screenY - sprite.defaultOffsets[3];
        if (y > horizonY) return;

        if (timer == 0) {
            // When the countdown runs out, the wire toggles, a new countdown is drawn, and each
            // sway restarts at randomInt(5) - 2.
            wired = !wired;
            timer = (byte)GameData.randomInt(15);
            leftSway = (byte)(GameData.randomInt(5) - 2);
            midSway = (byte)(GameData.randomInt(5) - 2);
            rightSway = (byte)(GameData.randomInt(5) - 2);
        } else {
            timer--;
            // Between toggles, each sway takes a random step and is clamped to -6..6.
            leftSway += (byte)(GameData.randomInt(5) - 2);
            if (leftSway < -6) leftSway = -6;
            if (leftSway > 6) leftSway = 6;
            midSway += (byte)(GameData.randomInt(5) - 2);
            if (midSway < -6) midSway = -6;
            if (midSway > 6) midSway = 6;
            rightSway += (byte)(GameData.randomInt(5) - 2);
            if (rightSway < -6) rightSway = -6;
            if (rightSway > 6) rightSway = 6;
        }

        // Post spacing grows with distance: 1024 puts rightX 210 pixels right of screenX, and 512
        // puts it 105.
        rightX = (short)(screenX + ((distance * 210) >> 10));
        frame = (byte)((distance * 3) >> 10);
        if (frame < 0) frame = 0;
        if (frame >= 3) frame = 2;
    }

    /**
     * Fences cast no shadow.
     */
    public final void drawShadow(Graphics g) { /* no-op */ }

    public final void renderExtra(Graphics g) {
        int y = screenY - sprite.defaultOffsets[3];
        if (y > horizonY) return;
        g.setClip(0, 0, MainCanvas.screenWidth, horizonY);

        if (wired) {
            int relDepth = depth - RoadStage.playerPos;
            short lx = screenX;
            int ly = y + sprite.defaultOffsets[3] - 4;
            short rx = rightX;

            int mx1 = lx + (rx - lx) / 3;
            // The wire kinks at one third and two thirds of the span; each kink is offset
            // vertically by its sway passed through GameData.divFixed with the depth relative to
            // the player.
            int my1 = ly + (128 * GameData.divFixed(leftSway << 10, relDepth) >> 10);
            int mx2 = rx - (rx - lx) / 3;
            int my2 = ly + (128 * GameData.divFixed(midSway << 10, relDepth) >> 10);

            // Shadow wires
            if (distance >= 512) {
                // Closer fences get thicker wires: the ±2 outer pair is drawn from distance 512,
                // the ±1 pair from 256, and the centre line always.
                g.setColor(5913231);
                g.drawLine(lx, ly - 2, mx1, my1 - 2);
                g.drawLine(lx, ly + 2, mx1, my1 + 2);
                g.drawLine(mx1, my1 - 2, mx2, my2 - 2);
                g.drawLine(mx1, my1 + 2, mx2, my2 + 2);
                g.drawLine(mx2, my2 - 2, rx, ly - 2);
                g.drawLine(mx2, my2 + 2, rx, ly + 2);
            }

            // Light wires
            if (distance >= 256) {
                g.setColor(10842367);
                g.drawLine(lx, ly - 1, mx1, my1 - 1);
                g.drawLine(lx, ly + 1, mx1, my1 + 1);
                g.drawLine(mx1, my1 - 1, mx2, my2 - 1);
                g.drawLine(mx1, my1 + 1, mx2, my2 + 1);
                g.drawLine(mx2, my2 - 1, rx, ly - 1);
                g.drawLine(mx2, my2 + 1, rx, ly + 1);
            }

            // Main wires
            g.setColor(15458047);
            g.drawLine(lx, ly, mx1, my1);
            g.drawLine(mx1, my1, mx2, my2);
            g.drawLine(mx2, my2, rx, ly);
        }

        sprite.drawFrame(g, screenX - (sprite.defaultOffsets[2] / 2), y, frame + 1, false);
        // The right post uses the same frame, mirrored.
        sprite.drawFrame(g, rightX - (sprite.defaultOffsets[2] / 2), y, frame + 1, true);
    }
}
