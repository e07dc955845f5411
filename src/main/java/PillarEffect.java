/*
 * Draws a depth-scaled gate of two vertical bars in the current palette colour, joined by a white
 * top bar, and draws no shadow.
 */
import javax.microedition.lcdui.Graphics;

public final class PillarEffect extends Entity {

    public PillarEffect() {
        kind = 8;
    }

    @Override
    public final void spawn(int x, int y, int depth) {
        super.spawn(x, y, depth);
        lateral = -71680;
        height = 61440;
    }

    @Override
    public final void update() {
        super.update();
    }

    @Override
    public final void drawShadow(Graphics g) {
    }

    @Override
    public final void drawFront(Graphics g) {
        if (baseY > clipBottom) {
            return;
        }
        g.setClip(0, 0, GameScreen.screenWidth, clipBottom);
        int dist = depth - Game.cameraDepth;
        // Bar height, side thickness and top thickness all come from GameData.divFixed of a
        // constant by the same depth distance, while the gap width follows scale.
        int pillarHeight = (128 * GameData.divFixed(65536, dist)) >> 10;
        int pillarW = (scale * 210) >> 10;
        int pillarWide = (128 * GameData.divFixed(5120, dist)) >> 10;
        // Keeps the side bars at least one pixel wide.
        if (pillarWide < 1) {
            pillarWide = 1;
        }
        int pillarDefW = (128 * GameData.divFixed(10240, dist)) >> 10;
        g.setColor(Game.palette[Game.paletteIndex]);
        // The left bar ends at screenX and the right one starts at screenX + pillarW, so the white
        // bar spans exactly the gap between them.
        g.fillRect(screenX - pillarWide, baseY, pillarWide, pillarHeight);
        g.fillRect(screenX + pillarW, baseY, pillarWide, pillarHeight);
        g.setColor(0xffffff);
        g.fillRect(screenX, baseY, pillarW, pillarDefW);
    }
}
