/*
 * Drives a falling spider bomb. spawn() sets its position and three velocities, and update() then
 * moves it each tick. It explodes through BombSprite.triggerBomb when its altitude reaches zero or
 * when it overlaps the player; an overlap also calls HugoPlayer.triggerAction with health 99 as
 * the kind. spawn() copies the static sheet, so loadSprite() must run first.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A falling spider bomb. It drifts and drops each tick and explodes when it
 * reaches the ground or hits the player. Handler ID 99.
 **/
public final class Bomb extends Actor {

   public int swayVelocity = 0;
   public int fallSpeed = 0;
   public int forwardSpeed = 0;
   public short ageTicks = 0;

   public static SpriteSheet spiderSprite;

   public static void loadSprite() {
      try {
         spiderSprite = ResourceLoader.loadSpriteSheet("/spid_bomb.s2");
      } catch (IOException e) {
      }
   }

   public static void releaseSprite() {
      spiderSprite = null;
   }

   public Bomb() {
      health = 99;
   }

   public final void spawn(int worldX, int altitude, int depth, int swayVelocity, int fallSpeed,
         int forwardSpeed) {
      super.spawn(worldX, altitude, depth);
      sprite = spiderSprite;
      this.swayVelocity = swayVelocity;
      this.fallSpeed = fallSpeed;
      this.forwardSpeed = forwardSpeed;
      active = true;
      ageTicks = 0;
   }

   public final void update() {
      if (!active) {
         return;
      }
      ageTicks++;
      // Sway eases toward zero by 32 per tick from either side without overshooting; for example
      // 100 becomes 68, 36, 4, then 0.
      if (swayVelocity < 0) {
         swayVelocity += 32;
         if (swayVelocity > 0) {
            swayVelocity = 0;
         }
      } else if (swayVelocity > 0) {
         swayVelocity -= 32;
         if (swayVelocity < 0) {
            swayVelocity = 0;
         }
      }
      // Only a negative forward speed eases back toward zero; a positive one stays constant.
      if (forwardSpeed < 0) {
         forwardSpeed += 42;
         if (forwardSpeed > 0) {
            forwardSpeed = 0;
         }
      }
      // Gravity: starting from 0, the fall speed reaches the 4096 cap on the 49th tick (49*85=4165
      // is clamped).
      fallSpeed += 85;
      if (fallSpeed > 4096) {
         fallSpeed = 4096;
      }
      worldX = worldX + swayVelocity;
      altitude = altitude - fallSpeed;
      depth = depth - forwardSpeed;
      if (altitude <= 0) {
         BombSprite.triggerBomb(worldX, altitude, depth, true, true);
         active = false;
      } else {
         super.update();
         int playerX = HugoPlayer.posX;
         int playerY = GameData.divFixed(HugoPlayer.posY, 3400);
         // Hit box: at least 40960 ahead of RoadStage.playerPos, within 7168 of the player
         // sideways, and within 5120 of the scaled player height.
         if (depth >= RoadStage.playerPos + 40960) {
            if (playerX >= worldX - 7168) {
               if (playerX <= worldX + 7168) {
                  if (playerY >= altitude - 5120) {
                     if (playerY <= altitude + 5120) {
                        HugoPlayer.triggerAction(health, -1);
                        BombSprite.triggerBomb(worldX, altitude, depth, true, true);
                        altitude = 0;
                        active = false;
                     }
                  }
               }
            }
         }
      }
   }

   public final void drawShadow(Graphics g) {
      if (!active) {
         return;
      }
      super.drawShadow(g);
   }

   public final void renderExtra(Graphics g) {
      if (active) {
         int frameY = screenY - sprite.defaultOffsets[3];
         if (frameY <= horizonY) {
            g.setClip(0, 0, MainCanvas.screenWidth, horizonY);
            // The frame alternates every five ticks: ages 0-4 use 0 and ages 5-9 use 1.
            frame = (byte) (ageTicks % 10 < 5 ? 0 : 1);
            sprite.drawFrame(g, screenX - sprite.defaultOffsets[2] / 2, frameY, frame + 1, false);
         }
      }
   }
}
