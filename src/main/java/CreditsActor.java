/*
 * Credits sprite actor that shares one animation loaded by loadCredits and picks its frame from
 * scale. When active2 is set it bounces vertically with rebounds that shrink each time.
 * loadCredits must run before spawn, because spawn copies the static sprite into the instance.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class CreditsActor extends Entity {

    public static void loadCredits() {
        try {
            creditsSprite = ResourceLoader.loadAnimation("/credits.s2");
        } catch (IOException e) {
        }
        // clampMax is the frame count that update uses: 8 when Game.variant is 1, otherwise 11.
        clampMax = Game.variant == 1 ? (byte) 8 : (byte) 11;
    }

    public static void unloadCredits() {
        creditsSprite = null;
    }

    public CreditsActor() {
        kind = 1;
    }

    @Override
    public final void spawn(int x, int y, int depth) {
        super.spawn(x, y, depth);
        sprite = creditsSprite;
        active2 = false;
        velocity = 0;
        mask = 12288;
    }

    @Override
    public final void update() {
        if (active2) {
            // WIDTH acts as a downward pull that is taken off velocity on every tick while active2
            // is set.
            velocity -= WIDTH;
            height += velocity;
            if (height <= 0 && velocity < 0) {
                if (frame == 99) {
                    depth = Player.scrollX - 10240;
                } else {
                    height = -height;
                    // Reverses and halves the fall speed: -200 becomes 100 and bounces again,
                    // while -40 becomes 20, which is under SPEED_LIMIT and rests the actor at
                    // height 0.
                    velocity = -(velocity * 2 / 4);
                    if (velocity < SPEED_LIMIT) {
                        velocity = 0;
                        height = 0;
                    }
                }
            }
        }
        super.update();
        // Reads scale as a fraction of 1024: scale 512 with clampMax 8 gives frame 4, and the
        // clamps keep the frame in 0..clampMax-1.
        animFrame = (byte) ((scale * clampMax) >> 10);
        if (animFrame < 0) {
            animFrame = 0;
        }
        if (animFrame >= clampMax) {
            animFrame = (byte) (clampMax - 1);
        }
    }

    @Override
    public final void drawFront(Graphics g) {
        int spriteY = baseY - sprite.size[3];
        if (spriteY > clipBottom) {
            return;
        }
        g.setClip(0, 0, GameScreen.screenWidth, clipBottom);
        sprite.draw(g, screenX - (sprite.size[2] / 2), spriteY, animFrame + 1, false);
    }

    public boolean active2;
    public int velocity;
    public static int WIDTH = 192;
    public static int SPEED_LIMIT = 32;
    public static byte clampMax;
    public static Animation creditsSprite;
}
