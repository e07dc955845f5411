/*
 * Controls an airborne enemy that follows the player sideways, closes in along the road, drops
 * bombs at a fixed rhythm and then falls back. loadSprites must run before spawn, since spawn
 * takes the shared body sprite. Each update steers, moves through the approach and attack phases,
 * bobs the altitude, runs the bomb timer, projects through Actor.update and only then picks
 * animation frames from the projected scale. drawShadow and renderExtra pass the same calls on to
 * the one Bomb that each craft owns and reuses.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Helicopter extends Actor {
    public byte rotorFrame;
    public short tick;
    public short rotorAngle;
    public short timer;
    public short stateTicks;
    public int depthSpeed;
    public Bomb bomb;
    public int baseAltitude;
    public byte facing;
    public short phase;
    public int sideSpeed;
    public static SpriteSheet rotorSprite;
    public static SpriteSheet bodySprite;
    /**
     * The body is loaded before the rotor, so an IOException leaves the rotor and possibly the
     * body unassigned; bomb sprites load either way.
     */
    public static void loadSprites() {
        try {
            bodySprite = ResourceLoader.loadSpriteSheet("/spid_body.s2");
            rotorSprite = ResourceLoader.loadSpriteSheet("/spid_rotor.s2");
        } catch (IOException ioe) {
        }
        Bomb.loadSprite();
    }

    public static void unloadSprites() {
        bodySprite = null;
        rotorSprite = null;
        Bomb.releaseSprite();
    }

    public Helicopter() {
        this.health = 3;
        this.bomb = new Bomb();
        this.alive = true;
    }

    @Override
    public final void spawn(int worldX, int altitude, int depth) {
        super.spawn(worldX, altitude, depth);
        this.sprite = bodySprite;
        // The altitude is raised by half, and baseAltitude keeps that value as the centre of the
        // bob applied in update.
        this.altitude = (this.altitude * 3) / 2;
        this.baseAltitude = this.altitude;
        this.depthSpeed = 0;
        this.sideSpeed = 0;
        this.facing = 0;
        this.rotorAngle = 0;
        this.phase = 0;
        this.timer = 0;
        this.stateTicks = 0;
        this.rotorFrame = 0;
        this.tick = 0;
        this.bomb.active = false;
        // Stage 14 gets double scale (2048), and every other stage gets 1024.
        this.scale = (short) ((RoadStage.stageNumber != 14) ? 1024 : 2048);
    }

    @Override
    public final void update() {
        int playerX = HugoPlayer.shadowX;
        int playerDepth = HugoPlayer.distance;
        // Steer sideways towards the player
        if (this.worldX < playerX - 8192) {
            this.sideSpeed += 64;
            if (this.sideSpeed > 1536) {
                this.sideSpeed = 1536;
            }
        } else if (this.worldX > playerX + 8192) {
            this.sideSpeed -= 64;
            if (this.sideSpeed < -1536) {
                this.sideSpeed = -1536;
            }
        } else if (this.sideSpeed > 0) {
            this.sideSpeed -= 64;
            if (this.sideSpeed < 0) {
                this.sideSpeed = 0;
            }
        } else {
            this.sideSpeed += 64;
            if (this.sideSpeed > 0) {
                this.sideSpeed = 0;
            }
        }
        // Once stopped but still more than 192 off the player, the craft creeps 192 per tick
        // towards them.
        if (this.sideSpeed == 0 && (this.worldX < playerX - 192 || this.worldX > playerX + 192)) {
            this.worldX += this.worldX > playerX ? -192 : 192;
        }
        this.worldX = this.worldX + this.sideSpeed;
        // A negative depthSpeed raises depth, keeping the craft ahead of the player.
        this.depth = this.depth - this.depthSpeed;
        if (this.phase == 0) {
            // Within 204800 of the player, depthSpeed drops by 256 a tick but not below -3/4 of
            // scrollSpeed. Within 76800, phase 1 starts with timer 35, so the first bomb falls 5
            // ticks later.
            if (this.depth < playerDepth + 51200 * 4) {
                this.depthSpeed -= 256;
                if (this.depthSpeed < (( - HugoPlayer.scrollSpeed) * 3) / 4) {
                    this.depthSpeed = ( - HugoPlayer.scrollSpeed * 3) / 4;
                }
            }
            if (this.depth < (15 * 5120) + playerDepth) {
                this.phase = 1;
                this.timer = 35;
            }
        } else if (this.phase > 0) {
            // In the retreat, depthSpeed grows by 256 each tick so depth falls back. Resetting
            // timer to 80 means it only reaches 79, never 30, so no new bomb spawns.
            if ((this.stateTicks > 200 && !this.bomb.active) || HugoPlayer.hitTimer > 0 || HugoPlayer.landingTimer < 0) {
                this.depthSpeed += 256;
                this.timer = 80;
                this.stateTicks = 201;
            } else {
                // Matching the scroll speed keeps the craft at a fixed distance ahead during the
                // attack.
                this.depthSpeed = -HugoPlayer.scrollSpeed;
                if (HugoPlayer.boosting) {
                    // A boost makes the retreat start once no bomb is live.
                    this.phase = 1;
                    this.stateTicks = 201;
                }
            }
        }
        this.rotorAngle += 85;
        // rotorAngle steps 85 per tick and wraps by 6432, and the cosine of it gives a bob of 4
        // times the cosine around baseAltitude.
        if (this.rotorAngle > 2144 * 3) {
            this.rotorAngle -= 6432;
        }
        int bob = GameData.cos(this.rotorAngle) * 4;
        this.altitude = this.baseAltitude + bob;
        // From phase 1 on, timer cycles from 80 down to 0. A bomb spawns each time it hits 30,
        // which gives one bomb every 80 ticks, and stateTicks counts these ticks towards the
        // 200-tick retreat.
        if (this.timer > 0) {
            this.stateTicks++;
            this.timer--;
            if (this.timer <= 0) {
                this.timer = 80;
            }
            if (this.timer == 30) {
                this.bomb.spawn(this.worldX, this.altitude, this.depth, this.sideSpeed, 0, this.depthSpeed);
            }
        }
        this.facing = (byte) (this.worldX < playerX ? 1 : 0);
        super.update();
        this.bomb.update();
        if (this.timer == 0 || this.timer >= 30) {
            // For a scale of 700, (700*6)>>10 gives frame 4. Frames are clamped to 0..5, and frame
            // 6 shows while timer is between 1 and 29, just after each drop.
            this.frame = (byte) ((this.distance * 6) >> 10);
            if (this.frame < 0) {
                this.frame = 0;
            }
            if (this.frame >= 6) {
                this.frame = 5;
            }
        } else {
            this.frame = 6;
        }
        // Near frames copy the body frame, while the largest frames alternate rotor frames 5 and 6
        // on tick parity.
        if (this.frame < 5) {
            this.rotorFrame = this.frame;
        } else {
            this.rotorFrame = (byte) (this.tick % 2);
            this.rotorFrame += 5;
        }
        this.tick++;
    }

    @Override
    public final void drawShadow(Graphics g) {
        super.drawShadow(g);
        this.bomb.drawShadow(g);
    }

    @Override
    public final void renderExtra(Graphics g) {
        // drawY is the top of the body, and the whole craft, bomb included, is skipped once that
        // top lies below the crest clip.
        int drawY = this.screenY - this.sprite.defaultOffsets[3];
        if (drawY > this.horizonY) {
            return;
        }
        g.setClip(0, 0, MainCanvas.screenWidth, this.horizonY);
        this.bomb.renderExtra(g);
        this.sprite.drawFrame(g, this.screenX - (this.sprite.defaultOffsets[2] / 2), drawY, this.frame + 1, this.facing == 0);
        // For frames under 4, tick*3/2%2 runs 0,1,1,0 over ticks 0 to 3, flipping the last
        // drawFrame argument for the rotor.
        int rotorPhase = this.frame < 4 ? this.tick * 3 / 2 % 2 : 0;
        rotorSprite.drawFrame(g, this.screenX - (rotorSprite.defaultOffsets[2] / 2), this.screenY - rotorSprite.defaultOffsets[3], this.rotorFrame + 1, rotorPhase == 0);
    }
}
