/*
 * Simulates a bomb that falls and drifts. Spawn sets its start position and speeds, then each
 * update slows the sideways and rising motion, adds gravity and moves the bomb. The bomb ends by
 * exploding at the ground or by exploding on the player when close enough. The shadow and front
 * draw methods skip inactive bombs.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpiderBomb extends Entity {

   public int velocityX = 0;
   public int fallSpeed = 0;
   public int riseSpeed = 0;
   public short animTick = 0;
   public static Animation bombSprite;


   /**
    * Any IOException is swallowed, leaving bombSprite as it was.
    */
   public static void loadSprite() {
      try {
         bombSprite = ResourceLoader.loadAnimation("/spid_bomb.s2");
      } catch (IOException ignored) {
         ;
      }

   }

   public static void unloadSprite() {
      bombSprite = null;
   }

   public SpiderBomb() {
      this.kind = 99;
   }

   public final void spawn(int lateral, int height, int depth, int velocityX, int fallSpeed, int riseSpeed) {
      super.spawn(lateral, height, depth);
      this.sprite = bombSprite;
      this.velocityX = velocityX;
      this.fallSpeed = fallSpeed;
      this.riseSpeed = riseSpeed;
      this.active = true;
      this.animTick = 0;
   }

   public final void update() {
      if(!this.active) {
         return;
      }

      ++this.animTick;
      // Sideways speed moves 32 toward zero per tick and is clamped so it never changes sign: 100
      // becomes 68, 36, 4, then 0.
      if(this.velocityX < 0) {
         this.velocityX += 32;
         if(this.velocityX > 0) {
            this.velocityX = 0;
         }
      } else if(this.velocityX > 0) {
         this.velocityX -= 32;
         if(this.velocityX < 0) {
            this.velocityX = 0;
         }
      }

      // Only a negative riseSpeed is damped, by 42 per tick; a positive value stays constant.
      if(this.riseSpeed < 0) {
         this.riseSpeed += 42;
         if(this.riseSpeed > 0) {
            this.riseSpeed = 0;
         }
      }

      // Gravity adds 64 per tick up to 4096, so from zero the cap is reached after 64 ticks.
      this.fallSpeed += 64;
      if(this.fallSpeed > 4096) {
         this.fallSpeed = 4096;
      }

      this.lateral += this.velocityX;
      this.height -= this.fallSpeed;
      this.depth -= this.riseSpeed;
      if(this.height <= 0) {
         Bomb.explode(this.lateral, this.height, this.depth, true, true);
         this.active = false;
      } else {
         super.update();
         int playerX = HugoPlayer.worldX;
         int playerHeight = GameData.divFixed(HugoPlayer.altitude, 3400);
         // A hit needs depth of at least horizon plus 40960, with the player within 7168 sideways
         // and 5120 in scaled altitude.
         if(this.depth < Config.horizon + 40960) {
            return;
         }

         if(playerX < this.lateral - 7168) {
            return;
         }

         if(playerX > this.lateral + 7168) {
            return;
         }

         if(playerHeight < this.height - 5120) {
            return;
         }

         if(playerHeight > this.height + 5120) {
            return;
         }

         HugoPlayer.handleEvent(this.kind, -1);
         Bomb.explode(this.lateral, this.height, this.depth, true, true);
         this.height = 0;
         this.active = false;
      }

   }

   public final void drawShadow(Graphics graphics) {
      if(!this.active) {
         return;
      }

      super.drawShadow(graphics);
   }

   public final void drawFront(Graphics graphics) {
      if(!this.active) {
         return;
      }

      int top;
      // Nothing is drawn when the sprite top lies below clipBottom.
      if((top = this.baseY - this.sprite.size[3]) > this.clipBottom) {
         return;
      }

      graphics.setClip(0, 0, GameScreen.screenWidth, this.clipBottom);
      // Ticks 0–4 give 0 and ticks 5–9 give 1; the drawn index adds 1, so frames 1 and 2
      // alternate.
      this.animFrame = (byte)(this.animTick % 10 < 5?0:1);
      this.sprite.draw(graphics, this.screenX - this.sprite.size[2] / 2, top, this.animFrame + 1, false);
   }
}
