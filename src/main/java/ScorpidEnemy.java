/*
 * Enemy that drifts sideways toward the nearer of two points flanking the player and closes in
 * along depth. When it lines up, it fires a jittering beam whose tip is tested against the
 * player's screen position. The timer field drives the attack cycle. At 0 the enemy is idle, 37 to
 * 30 is a wind-up in which it can still move, 29 to 1 is the live beam, and 38 means it is parked
 * and ready to fire again. update sets hitX, hitY and the wobble offsets, and drawFront reads them
 * to draw the beam.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ScorpidEnemy extends Entity {

    public static void loadScorpid() {
        try {
            scorpidSprite = ResourceLoader.loadAnimation("/scorpid.s2");
        } catch (IOException e) {
        }
    }

    public static void unloadScorpid() {
        scorpidSprite = null;
    }

    public ScorpidEnemy() {
        kind = 2;
        enabled = true;
    }

    @Override
    public final void spawn(int x, int y, int depth) {
        super.spawn(x, y, depth);
        sprite = scorpidSprite;
        velX = 512;
        count++;
        // range is 3072 on level 14 and 1365 on every other level.
        range = (short) (Game.level == 14 ? 3072 : 1365);
        velX = 0;
        velY = 0;
        facing = 0;
        state = 0;
        timer = 0;
        stateTimer = 0;
    }

    @Override
    public final void update() {
        int playerScrollX = Player.effectX;
        int delta2 = Player.scrollX;
        // The two side targets sit 10240 either side of Player.effectX. With effectX 20000 and
        // lateral 0 they are 9760 and 30240, so 9760 is chosen.
        int effectX2 = playerScrollX - 10240;
        int effectX = playerScrollX + 10240;
        int dist1 = effectX2 - lateral;
        if (dist1 < 0) {
            dist1 = -dist1;
        }
        int dist2 = effectX - lateral;
        if (dist2 < 0) {
            dist2 = -dist2;
        }
        int minDist = dist1 < dist2 ? dist1 : dist2;
        int targetX;
        // Sideways motion is frozen while the beam is live (timer 1..29), so the beam stays fixed
        // relative to the enemy.
        if (timer == 0 || timer >= 30) {
            targetX = dist1 < dist2 ? effectX2 : effectX;
            // Beyond 8192 from the target, velY accelerates by 64 per tick, capped at ±1024.
            // Inside that band it brakes by 256 toward zero without overshooting.
            if (lateral < targetX - 8192) {
                velY += 64;
                if (velY > 1024) {
                    velY = 1024;
                }
            } else if (lateral > targetX + 8192) {
                velY -= 64;
                if (velY < -1024) {
                    velY = -1024;
                }
            } else if (velY > 0) {
                velY -= 256;
                if (velY < 0) {
                    velY = 0;
                }
            } else {
                velY += 256;
                if (velY > 0) {
                    velY = 0;
                }
            }
            // If braking stopped the enemy while it is still 2048 or more from the target, a fixed
            // 256 nudge keeps it creeping closer.
            if (minDist >= 2048 && velY == 0) {
                velY = lateral > targetX ? -256 : 256;
            }
            lateral += velY;
        }
        // velX is zero or negative in the approach and chase phases, so subtracting it raises
        // depth.
        depth -= velX;
        if (state == 0) {
            // Phase 1: approaching — accelerate toward player speed
            if (depth < delta2 + 204800) {
                velX -= 256;
                // Approach speed is capped at three quarters of Player.verticalSpeed.
                if (velX < -(Player.verticalSpeed * 3 / 4)) {
                    velX = -(Player.verticalSpeed * 3 / 4);
                }
            }
            // Phase 2: in range — transition to attack
            if (depth < 76800 + delta2) {
                state = 1;
                timer = 35;
            }
        } else if (state > 0) {
            // Phase 3: attacking or chasing
            if (stateTimer > 150 || ((Player.hitTimer > 0 || Player.fallTimer < 0) && (timer < 19 || timer == 38))) {
                // Phase 5: player out of threat — disengage
                velX += 256;
                timer = 38;
                stateTimer = 151;
            } else {
                // Phase 4: close in on player
                velX = -Player.verticalSpeed;
                // Hovering sets stateTimer past 150, so the enemy disengages on the next tick.
                if (Player.hovering) {
                    state = 1;
                    stateTimer = 151;
                }
            }
        }
        if (timer > 0) {
            // stateTimer counts ticks since the attack countdown began and triggers disengagement
            // after 150.
            stateTimer++;
            if (timer < 38) {
                // Attack phase — countdown and wobble animation
                timer--;
                // The countdown parks at 38 when it runs out, and also at 30 if the enemy is still
                // farther than 2048 from its target, which cancels the shot before the beam goes
                // live.
                if (timer <= 0 || (timer == 30 && minDist > 2048)) {
                    timer = 38;
                }
                // Each wobble takes a random step of -1, 0 or +1 per tick and is clamped to ±4. A
                // and B jitter the first bend of the beam, C and D the second, and E and F its
                // tip.
                wobbleA += (byte) (GameData.randomInt(3) - 1);
                if (wobbleA < -4) {
                    wobbleA = -4;
                }
                if (wobbleA > 4) {
                    wobbleA = 4;
                }
                wobbleB += (byte) (GameData.randomInt(3) - 1);
                if (wobbleB < -4) {
                    wobbleB = -4;
                }
                if (wobbleB > 4) {
                    wobbleB = 4;
                }
                wobbleC += (byte) (GameData.randomInt(3) - 1);
                if (wobbleC < -4) {
                    wobbleC = -4;
                }
                if (wobbleC > 4) {
                    wobbleC = 4;
                }
                wobbleD += (byte) (GameData.randomInt(3) - 1);
                if (wobbleD < -4) {
                    wobbleD = -4;
                }
                if (wobbleD > 4) {
                    wobbleD = 4;
                }
                wobbleE += (byte) (GameData.randomInt(3) - 1);
                if (wobbleE < -4) {
                    wobbleE = -4;
                }
                if (wobbleE > 4) {
                    wobbleE = 4;
                }
                wobbleF += (byte) (GameData.randomInt(3) - 1);
                if (wobbleF < -4) {
                    wobbleF = -4;
                }
                if (wobbleF > 4) {
                    wobbleF = 4;
                }
            } else if (minDist < 2048 && velY == 0) {
                // Launch phase — start attack wave
                Game.attackSound.play(false, (byte) 5, 0);
                velY = 0;
                timer = 37;
                wobbleA = (byte) (GameData.randomInt(3) - 1);
                wobbleB = (byte) (GameData.randomInt(3) - 1);
                wobbleC = (byte) (GameData.randomInt(3) - 1);
                wobbleD = (byte) (GameData.randomInt(3) - 1);
                wobbleE = (byte) (GameData.randomInt(3) - 1);
                wobbleF = (byte) (GameData.randomInt(3) - 1);
            }
        }
        if (timer == 0 || timer >= 30) {
            // Facing is 1 when the enemy is left of the player, and it is frozen while the beam is
            // live.
            facing = (byte) (lateral < playerScrollX ? 1 : 0);
        }
        super.update();
        animFrame = (byte) ((scale * 11) >> 10);
        if (animFrame < 0) {
            animFrame = 0;
        }
        if (animFrame >= 11) {
            animFrame = 10;
        }
        if (timer != 0 && timer < 30) {
            // The beam tip lies 40 pixels plus wobbleE in front of the enemy on the side it faces,
            // at a height taken from Player.scale.
            hitX = (short) (screenX + (facing == 0 ? (-40 - wobbleE) : (40 + wobbleE)));
            hitY = (short) ((Player.scale + wobbleF) - 10);
            short playerX = Player.screenX;
            short playerFrame = Player.frame;
            // A hit needs the tip within 48 pixels of Player.screenX horizontally and between
            // Player.frame - 32 and Player.frame vertically. Each early return rules out one side.
            if (hitX < playerX - 48) {
                return;
            }
            if (hitX > playerX + 48) {
                return;
            }
            if (hitY < playerFrame - 32) {
                return;
            }
            if (hitY > playerFrame) {
                return;
            }
            Player.handleEvent(kind, -1);
        }
    }

    @Override
    public final void drawFront(Graphics g) {
        int drawY = baseY - sprite.size[3];
        if (drawY > clipBottom) {
            return;
        }
        g.setClip(0, 0, GameScreen.screenWidth, clipBottom);
        sprite.draw(g, screenX - (sprite.size[2] / 2), drawY, animFrame + 1, facing == 0);
        if (timer > 0 && timer < 30) {
            int startX = screenX;
            int startY = drawY + 12;
            int endX = hitX;
            int endY = hitY;
            // The beam runs as three segments from the enemy to the tip, bending at the one-third
            // and two-thirds points, with each bend offset by its wobble pair.
            int dx = (endX - startX) / 3;
            int dy = (endY - startY) / 3;
            int cp1X = startX + dx + wobbleA;
            int cp1Y = startY + dy + wobbleB;
            int cp2X = endX - dx + wobbleC;
            int cp2Y = endY - dy + wobbleD;
            int glowR = 76;
            int glowG = 10;
            int glowB = 60;
            int midR = 228;
            int midG = 30;
            int midB = 188;
            int coreR = 255;
            int coreG = 255;
            int coreB = 200;
            if (timer > 24) {
                // For timers 29..25, t = (timer - 24) * 1024 / 6, so timer 29 gives 853 and glowR
                // 76 + 149 = 225. Each base-plus-increment pair sums to 255, so the colours fade
                // from near white toward their base values without passing 255.
                int t = ((timer - 24) << 10) / (38 - 32);
                glowR += (179 * t) >> 10;
                glowG += (245 * t) >> 10;
                glowB += (195 * t) >> 10;
                midR += (27 * t) >> 10;
                midG += (225 * t) >> 10;
                midB += (67 * t) >> 10;
                coreR += (0 * t) >> 10;
                coreG += (0 * t) >> 10;
                coreB += (55 * t) >> 10;
            } else if (timer < 6) {
                // For timers 5..1, t runs from 512 + 85 = 597 up to 512 + 426 = 938, scaling every
                // colour by about 0.58 to 0.92.
                int t = 512 + (((6 - timer) << 10) / (6 * 2));
                glowR = (glowR * t) >> 10;
                glowG = (glowG * t) >> 10;
                glowB = (glowB * t) >> 10;
                midR = (midR * t) >> 10;
                midG = (midG * t) >> 10;
                midB = (midB * t) >> 10;
                coreR = (coreR * t) >> 10;
                coreG = (coreG * t) >> 10;
                coreB = (coreB * t) >> 10;
            }
            g.setColor(glowR, glowG, glowB);
            g.drawLine(startX - 2, startY, cp1X - 2, cp1Y);
            g.drawLine(startX + 2, startY, cp1X + 2, cp1Y);
            g.drawLine(cp1X - 2, cp1Y, cp2X - 2, cp2Y);
            g.drawLine(cp1X + 2, cp1Y, cp2X + 2, cp2Y);
            g.drawLine(cp2X - 2, cp2Y, endX - 2, endY);
            g.drawLine(cp2X + 2, cp2Y, endX + 2, endY);
            g.setColor(midR, midG, midB);
            g.drawLine(startX - 1, startY, cp1X - 1, cp1Y);
            g.drawLine(startX + 1, startY, cp1X + 1, cp1Y);
            g.drawLine(cp1X - 1, cp1Y, cp2X - 1, cp2Y);
            g.drawLine(cp1X + 1, cp1Y, cp2X + 1, cp2Y);
            g.drawLine(cp2X - 1, cp2Y, endX - 1, endY);
            g.drawLine(cp2X + 1, cp2Y, endX + 1, endY);
            g.setColor(coreR, coreG, coreB);
            g.drawLine(startX, startY, cp1X, cp1Y);
            g.drawLine(cp1X, cp1Y, cp2X, cp2Y);
            g.drawLine(cp2X, cp2Y, endX, endY);
        }
    }

    public static Animation scorpidSprite;
    /**
     * Counts spawns and is incremented each time spawn runs.
     */
    public static short count = 0;

    /**
     * velX changes depth and velY changes lateral.
     */
    public int velX;
    public int velY;
    /**
     * Attack cycle counter: 0 idle, 37..30 wind-up, 29..1 live beam, 38 parked.
     */
    public short timer;
    public byte facing;
    /**
     * 0 while approaching; set to 1 once the enemy is within 76800 of the player in depth.
     */
    public short state;
    public short stateTimer;
    public byte wobbleA;
    public byte wobbleB;
    public byte wobbleC;
    public byte wobbleD;
    public byte wobbleE;
    public byte wobbleF;
    /**
     * Beam tip in screen coordinates, set by update and read by drawFront.
     */
    public short hitX;
    public short hitY;
}
