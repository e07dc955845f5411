/*
 * An enemy that steers toward the rider's lateral position with limited acceleration and moves in
 * depth through a two-phase state machine. It bobs on a cosine wave and drops a SpiderBomb on a
 * repeating timer. Each tick, update runs steering, depth motion, phase logic, the bob and the
 * timer, then the inherited projection, then the bomb's update, then frame selection. The body and
 * rotor sprites are static, and they are loaded and unloaded together with the bomb sprite. Both
 * draw methods also draw the bomb.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Spider extends Entity {

    // Body and rotor sprites
    public static Animation bodySprite;
    public static Animation rotorSprite;

    /**
     * An IOException is ignored, and the bomb sprite is loaded in either case.
     */
    public static void loadResources() {
        try {
            bodySprite  = ResourceLoader.loadAnimation("/spid_body.s2");
            rotorSprite = ResourceLoader.loadAnimation("/spid_rotor.s2");
        } catch (IOException e) {
        }
        SpiderBomb.loadSprite();
    }

    public static void unloadResources() {
        bodySprite  = null;
        rotorSprite = null;
        SpiderBomb.unloadSprite();
    }

    public int baseHeight; // height around which the spider oscillates
    public int verticalSpeed; // depth step per tick
    public int lateralSpeed; // lateral step per tick
    public byte facing; // 1 when the spider is left of the rider
    public short angle; // oscillation angle
    public short phase; // 0 = approaching, 1 = attacking
    public short timer; // bomb-drop countdown; a bomb is dropped at 30
    public short stateTicks; // ticks counted while the timer runs
    public byte bodyFrame; // rotor frame index
    public short tick; // animation tick
    public SpiderBomb puffs; // dropped bombs

    public Spider() {
        kind = 3;
        puffs = new SpiderBomb();
         enabled = true;
    }

    public final void spawn(int lat, int h, int d) {
        super.spawn(lat, h, d);
        this.sprite = bodySprite;
        // The spawn height is doubled and kept as the centre of the bob.
        height *= 2;
        baseHeight = height;
        verticalSpeed = 0;
        lateralSpeed = 0;
        facing = 0;
        angle = 0;
        phase = 0;
        timer = 0;
        stateTicks = 0;
        bodyFrame = 0;
        tick = 0;
        puffs.active = false;
        range = Config.levelIndex == 14 ? (short) 0x0800 : (short) 0x0400;
    }

    public final void update() {
        int rLat = Rider.effectX;
        int scrollX = Rider.scrollX;

        // Lateral tracking: step = 64, saturating at ±1536
        if (lateral < rLat - 0x2000) {
            lateralSpeed += 64;
            if (lateralSpeed > 1536) lateralSpeed = 1536;
        } else if (lateral > rLat + 0x2000) {
            lateralSpeed -= 64;
            if (lateralSpeed < -1536) lateralSpeed = -1536;
        } else if (lateralSpeed > 0) {
            lateralSpeed -= 64;
            if (lateralSpeed < 0) lateralSpeed = 0;
        } else {
            lateralSpeed += 64;
            if (lateralSpeed > 0) lateralSpeed = 0;
        }

        // glide towards the rider in fixed steps once the speed has settled
        if (lateralSpeed == 0 && (lateral < rLat - 192 || lateral > rLat + 192))
            lateral += lateral > rLat ? -192 : 192;
        lateral += lateralSpeed;

        // Because verticalSpeed is kept negative, subtracting it increases depth, so the spider
        // moves along with the rider.
        depth -= verticalSpeed;

        // ── Zone state machine ────────────────────────────────────────────────
        if (phase == 0) {
            // approaching
            if (depth < scrollX + 204800) {

                // Within 204800 of scrollX the spider drifts forward ever faster, but never faster
                // than three quarters of the rider's speed, so the rider closes in.
                verticalSpeed -= 256;

                if (verticalSpeed < -Rider.verticalSpeed * 3 / 4)
                    verticalSpeed = -(Rider.verticalSpeed * 3 / 4);
            }

            if (depth < scrollX + 76800) {

                phase = 1;

                // The timer goes 35 to 30 over five ticks, so the first bomb falls on the fifth
                // tick of phase 1.
                timer = 35;
            }
        } else if (phase > 0) {
            // Retreat begins after more than 200 timed ticks with no bomb in flight, or while the
            // rider is hit or falling. Setting stateTicks to 201 keeps the first condition true on
            // later ticks.
            if (stateTicks > 200 && !puffs.active || Rider.hitTimer > 0 || Rider.fallTimer < 0) {

                verticalSpeed += 256;
                timer = 80;
                stateTicks = 201;
            } else {

                // Otherwise the spider matches the rider's speed and holds its distance. Hovering
                // forces stateTicks past 200, so the spider retreats once no bomb is active.
                verticalSpeed = -Rider.verticalSpeed;
                if (Rider.hovering) {
                    phase = 1;
                    stateTicks = 201;
                }
            }
        }

        // Vertical oscillation: angle += 85 per tick
            angle += 85;
            // Wrapping keeps angle at or below 6432 before it is passed to cos; the bob adds four
            // times that cosine to baseHeight.
            if (angle > 6432) angle -= 6432;
            int sinVal = GameData.cos(angle) * 4;
            height = baseHeight + sinVal;

        // ── Bomb drop timer ───────────────────────────────────────────────────
        if (timer > 0) {

            // Timer running
            stateTicks++;

            timer--;

            if (timer <= 0) {

                // Reloading at 0 makes the countdown repeat, so once running, a bomb is dropped
                // every 80 ticks as the timer passes 30.
                timer = 80;
            }

            if (timer == 30) {
                puffs.spawn(lateral, height, depth, lateralSpeed, 0, verticalSpeed);
            }
        }

        // facing is set before super.update and before drawFront mirrors the body.
        facing = (byte) (lateral < rLat ? 1 : 0);
        super.update();
        puffs.update();

        // As the timer falls from 29 to 1, timer/5 runs 5,4,3,2,1,0; values above 3 are mirrored
        // to 6-n, giving 1,2,3,2,1,0 plus 10. For example, at timer 22, 22/5 = 4, which becomes 2,
        // so frame 12.
        if (timer != 0 && timer < 30) {

            // Bomb attack frames
            animFrame = (byte) (timer / 5);

            if (animFrame > 3) animFrame = (byte) (6 - animFrame);

            animFrame += 10;
        } else {
            // Frame by scale
            animFrame = (byte) (scale * 11 >> 10);
            if (animFrame < 0) animFrame = 0;
            if (animFrame >= 11) animFrame = 10;
        }
        // The rotor follows the body frame below 9; otherwise it cycles through 10 to 13 with
        // tick.
        if (animFrame < 9) bodyFrame = animFrame;
        else {
            bodyFrame = (byte) (tick % 4);
            bodyFrame += 10;
        }

        tick++;
    }

    @Override
    public final void drawShadow(Graphics g) {
        super.drawShadow(g);
        puffs.drawShadow(g);
    }

    // Body and rotor sprites
    public final void drawFront(Graphics g) {
        // The body is drawn centred on screenX with its bottom at baseY, using frame animFrame+1
        // to match the rect drawShadow reads.
        int spriteH = sprite.bounds[3];
        int drawY = baseY - spriteH;

        if (drawY > clipBottom) return;
        g.setClip(0, 0, GameScreen.screenWidth, clipBottom);

        puffs.drawFront(g);

        sprite.draw(g, screenX - sprite.bounds[2] / 2, drawY, animFrame+1, facing == 0);

        // the rotor alternates its mirroring only in the normal frames
        int rotorFlip = animFrame < 9 ? this.tick * 3 / 2 % 2 : 0;

        rotorSprite.draw(g, screenX - rotorSprite.bounds[2] / 2, baseY - rotorSprite.bounds[3], bodyFrame+1, rotorFlip == 0);
    }
}
