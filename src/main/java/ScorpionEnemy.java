/*
 * Runs a road enemy that starts moving once the player's distance comes within 204800 of its
 * depth. It steers sideways toward the nearer of two points flanking the player and paces the
 * player for a while. It then reaches out a claw arm, whose tip calls HugoPlayer.triggerAction
 * when it lands inside the player's box. update runs in a fixed order: steering, depth motion, a
 * state step, a timer step, projection through super.update, and finally the claw test.
 * renderExtra reads the same timer, claw tip and jitter offsets to draw the body and the arm. The
 * shared bodySprite must be loaded before spawn.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ScorpionEnemy extends Actor
{
  public static SpriteSheet bodySprite;
  /**
   * Incremented on every spawn and never reset in this class.
   */
  public static byte spawnCount = 0;
  public int depthSpeed;
  public int sideSpeed;
  /**
   * 1 when the scorpion is left of the player, otherwise 0. At 0 the sprite is mirrored and the
   * claw reaches left.
   */
  public byte facingDir;
  public short state;
  /**
   * 0 before the first approach. From 31 to 37 is a windup with steering, and 1 to 29 is the claw
   * phase with no steering. 30 is a checkpoint, and 38 means parked until the scorpion is close
   * again.
   */
  public short timer;
  /**
   * Counts frames while timer is positive. Above 150, pacing ends for good.
   */
  public short stateTicks;
  public short clawX;
  public short clawY;
  /**
   * Jitter for the arm joints. It stays within [-4, 4] while the claw counts down and is reseeded
   * to -1..1 whenever a countdown starts.
   */
  public byte jointOffsetX;
  public byte jointOffsetY;
  public byte elbowOffsetX;
  public byte elbowOffsetY;
  public byte clawOffsetX;
  public byte clawOffsetY;

  public static void loadResources()
  {
    try
    {
      bodySprite = ResourceLoader.loadSpriteSheet("/scorpid.s2");
    }
    catch (IOException e)
    {
    }
  }

  public static void unloadResources()
  {
    bodySprite = null;
  }

  public ScorpionEnemy()
  {
    this.health = 2;
    this.alive = true;
  }

  public final void spawn(int x, int y, int z)
  {
    super.spawn(x, y, z);
    this.sprite = bodySprite;
    this.depthSpeed = 512;
    spawnCount++;
    // Stage 14 uses a larger scale (3072 against 1365).
    if (RoadStage.stageNumber == 14)
      this.scale = 3072;
    else
      this.scale = 1365;
    // Both speeds start at rest.
    this.depthSpeed = (this.sideSpeed = 0);
    this.facingDir = 0;
    this.state = (this.timer = this.stateTicks = 0);
  }

  public final void update()
  {
    int playerX = HugoPlayer.posX;
    int playerDepth = HugoPlayer.distance;
    // Candidate positions on either side of the player
    int leftTarget = playerX - 10240;
    int rightTarget = playerX + 10240;
    int leftDist;
    if ((leftDist = leftTarget - this.worldX) < 0)
      leftDist = -leftDist;
    int rightDist;
    if ((rightDist = rightTarget - this.worldX) < 0)
      rightDist = -rightDist;
    int nearestDist = leftDist < rightDist ? leftDist : rightDist;
    int targetX;
    // Steering runs only while no claw is out.
    if ((this.timer == 0) || (this.timer >= 30))
    {
      targetX = leftDist < rightDist ? leftTarget : rightTarget;
      // An 8192 dead band around the target. From 10240 to its left, sideSpeed rises by 64 a frame
      // up to 1024.
      if (this.worldX < targetX - 8192)
      {
        this.sideSpeed += 64;
        if (this.sideSpeed > 1024)
          this.sideSpeed = 1024;
      }
      else if (this.worldX > targetX + 8192)
      {
        this.sideSpeed -= 64;
        if (this.sideSpeed < -1024)
          this.sideSpeed = -1024;
      }
      else if (this.sideSpeed > 0)
      {
        this.sideSpeed -= 256;
        if (this.sideSpeed < 0)
          this.sideSpeed = 0;
      }
      else
      {
        this.sideSpeed += 256;
        if (this.sideSpeed > 0)
          this.sideSpeed = 0;
      }
      // Stops it stalling at rest while still 2048 or more from the target.
      if ((nearestDist >= 2048) && (this.sideSpeed == 0))
        this.sideSpeed = (this.worldX > targetX ? -256 : 256);
      this.worldX += this.sideSpeed;
    }
    // A positive depthSpeed lowers depth; a negative one raises it.
    this.depth -= this.depthSpeed;
    if (this.state == 0)
    {
      // Within 204800 of the player's depth, depthSpeed turns negative so depth grows, at most 3/4
      // of scrollSpeed per frame.
      if (this.depth < playerDepth + 204800)
      {
        this.depthSpeed -= 256;
        if (this.depthSpeed < -HugoPlayer.scrollSpeed * 3 / 4)
          this.depthSpeed = -HugoPlayer.scrollSpeed * 3 / 4;
      }
      // Closer than 76800, timer 35 starts the first claw windup.
      if (this.depth < playerDepth + 76800)
      {
        this.state = 1;
        this.timer = 35;
      }
    }
    else if (this.state > 0)
    {
      // Paces the player at scrollSpeed; once stateTicks exceeds 150, this branch is never
      // taken again.
      if ((this.stateTicks <= 150) && (((HugoPlayer.hitTimer <= 0) && (HugoPlayer.landingTimer >= 0)) || ((this.timer >= 19) && (this.timer != 38))))
      {
        this.depthSpeed = (-HugoPlayer.scrollSpeed);
        if (HugoPlayer.boosting)
        {
          this.state = 1;
          this.stateTicks = 151;
        }
      }
      else
      {
        // Falls back by 256 more each frame, with timer parked at 38 and stateTicks pinned so
        // pacing never resumes.
        this.depthSpeed += 256;
        this.timer = 38;
        this.stateTicks = 151;
      }
    }
    if (this.timer > 0)
    {
      this.stateTicks++;
      if (this.timer < 38)
      {
        this.timer--;
        // Trace: 35 counts down. At 30 it parks at 38 if more than 2048 from both flanks.
        // Otherwise it runs 29..1 with the claw out, and at 0 it parks at 38.
        if ((this.timer <= 0) || ((this.timer == 30) && (nearestDist > 2048)))
          this.timer = 38;
        // Random jitter of the claw arm joints, clamped to [-4, 4]
        this.jointOffsetX = ((byte)(this.jointOffsetX + (GameData.randomInt(3) - 1)));
        if (this.jointOffsetX < -4)
          this.jointOffsetX = -4;
        if (this.jointOffsetX > 4)
          this.jointOffsetX = 4;
        this.jointOffsetY = ((byte)(this.jointOffsetY + (GameData.randomInt(3) - 1)));
        if (this.jointOffsetY < -4)
          this.jointOffsetY = -4;
        if (this.jointOffsetY > 4)
          this.jointOffsetY = 4;
        this.elbowOffsetX = ((byte)(this.elbowOffsetX + (GameData.randomInt(3) - 1)));
        if (this.elbowOffsetX < -4)
          this.elbowOffsetX = -4;
        if (this.elbowOffsetX > 4)
          this.elbowOffsetX = 4;
        this.elbowOffsetY = ((byte)(this.elbowOffsetY + (GameData.randomInt(3) - 1)));
        if (this.elbowOffsetY < -4)
          this.elbowOffsetY = -4;
        if (this.elbowOffsetY > 4)
          this.elbowOffsetY = 4;
        this.clawOffsetX = ((byte)(this.clawOffsetX + (GameData.randomInt(3) - 1)));
        if (this.clawOffsetX < -4)
          this.clawOffsetX = -4;
        if (this.clawOffsetX > 4)
          this.clawOffsetX = 4;
        this.clawOffsetY = ((byte)(this.clawOffsetY + (GameData.randomInt(3) - 1)));
        if (this.clawOffsetY < -4)
          this.clawOffsetY = -4;
        if (this.clawOffsetY > 4)
          this.clawOffsetY = 4;
      }
      else if ((nearestDist < 2048) && (this.sideSpeed == 0))
      {
        this.sideSpeed = 0;
        this.timer = 37;
        this.jointOffsetX = ((byte)(GameData.randomInt(3) - 1));
        this.jointOffsetY = ((byte)(GameData.randomInt(3) - 1));
        this.elbowOffsetX = ((byte)(GameData.randomInt(3) - 1));
        this.elbowOffsetY = ((byte)(GameData.randomInt(3) - 1));
        this.clawOffsetX = ((byte)(GameData.randomInt(3) - 1));
        this.clawOffsetY = ((byte)(GameData.randomInt(3) - 1));
      }
    }
    // Facing is frozen while the claw is out, so the arm does not flip mid-strike.
    if ((this.timer == 0) || (this.timer >= 30))
      this.facingDir = ((byte)(this.worldX < playerX ? 1 : 0));
    super.update();
    // Six frames spread over distance: distance 700 gives frame 4.
    this.frame = ((byte)(this.distance * 6 >> 10));
    if (this.frame < 0)
      this.frame = 0;
    if (this.frame >= 6)
      this.frame = 5;
    // Hit testing runs only while timer is 1..29, which is the same window in which renderExtra
    // draws the arm.
    if ((this.timer == 0) || (this.timer >= 30))
      return;
    // The tip sits 40 pixels out on the side the scorpion faces, shifted by clawOffsetX, at
    // clawOffsetY minus 10 from the player's screenBaseY.
    this.clawX = ((short)(this.screenX + (this.facingDir == 0 ? -40 - this.clawOffsetX : 40 + this.clawOffsetX)));
    this.clawY = ((short)(HugoPlayer.screenBaseY + this.clawOffsetY - 10));
    int playerDrawX = HugoPlayer.drawX;
    int playerTopY = HugoPlayer.screenTopY;
    // The claw hits the player only when its tip lies inside the player's box
    if (this.clawX < playerDrawX - 48)
      return;
    if (this.clawX > playerDrawX + 48)
      return;
    if (this.clawY < playerTopY - 32)
      return;
    if (this.clawY > playerTopY)
      return;
    // The scorpion's own health is the first argument.
    HugoPlayer.triggerAction(this.health, -1);
  }

  public final void renderExtra(Graphics graphics)
  {
    int drawY;
    if ((drawY = this.screenY - this.sprite.defaultOffsets[3]) > horizonY)
      return;
    graphics.setClip(0, 0, MainCanvas.screenWidth, horizonY);
    this.sprite.drawFrame(graphics, this.screenX - this.sprite.defaultOffsets[2] / 2, drawY, this.frame + 1, this.facingDir == 0);
    if ((this.timer > 0) && (this.timer < 30))
    {
      // Claw arm drawn as three jittered segments from the body to the claw tip
      int baseX = this.screenX;
      int baseY = drawY + 12;
      int tipX = this.clawX;
      int tipY = this.clawY;
      // Joint and elbow sit one third in from each end. For base (100,50) and tip (160,80), the
      // step is (20,10), so the joint is (120,60) and the elbow (140,70) before jitter.
      int stepX = (tipX - baseX) / 3;
      int stepY = (tipY - baseY) / 3;
      int jointX = baseX + stepX + this.jointOffsetX;
      int jointY = baseY + stepY + this.jointOffsetY;
      int elbowX = tipX - stepX + this.elbowOffsetX;
      int elbowY = tipY - stepY + this.elbowOffsetY;
      // Three colours are stroked at offsets of two, one and zero pixels from the centre line,
      // giving a five-pixel arm with dark edges and a light core.
      int outerR = 76;
      int outerG = 10;
      int outerB = 60;
      int middleR = 228;
      int middleG = 30;
      int middleB = 188;
      int innerR = 255;
      int innerB = 200;
      int innerG = 255;
      int blend;
      if (this.timer > 24)
      {
        // Fade in from white
        blend = (this.timer - 24 << 10) / 6;
        outerR += (blend * 179 >> 10);
        outerG += (blend * 245 >> 10);
        outerB += (blend * 195 >> 10);
        middleR += (blend * 27 >> 10);
        middleG += (blend * 225 >> 10);
        middleB += (blend * 67 >> 10);
        innerR += (blend * 0 >> 10);
        innerB += (blend * 55 >> 10);
        innerG += (blend * 0 >> 10);
      }
      else if (this.timer < 6)
      {
        // Darken while retracting
        blend = (this.timer << 10) / 12;
        // Timer 5 gives 938, and timer 1 gives 597, so the arm ends at about 58% brightness.
        blend += 512;
        outerR = outerR * blend >> 10;
        outerG = outerG * blend >> 10;
        outerB = outerB * blend >> 10;
        middleR = middleR * blend >> 10;
        middleG = middleG * blend >> 10;
        middleB = middleB * blend >> 10;
        innerR = innerR * blend >> 10;
        innerB = innerB * blend >> 10;
        innerG = innerG * blend >> 10;
      }
      graphics.setColor(outerR, outerG, outerB);
      graphics.drawLine(baseX - 2, baseY, jointX - 2, jointY);
      graphics.drawLine(baseX + 2, baseY, jointX + 2, jointY);
      graphics.drawLine(jointX - 2, jointY, elbowX - 2, elbowY);
      graphics.drawLine(jointX + 2, jointY, elbowX + 2, elbowY);
      graphics.drawLine(elbowX - 2, elbowY, tipX - 2, tipY);
      graphics.drawLine(elbowX + 2, elbowY, tipX + 2, tipY);
      graphics.setColor(middleR, middleG, middleB);
      graphics.drawLine(baseX - 1, baseY, jointX - 1, jointY);
      graphics.drawLine(baseX + 1, baseY, jointX + 1, jointY);
      graphics.drawLine(jointX - 1, jointY, elbowX - 1, elbowY);
      graphics.drawLine(jointX + 1, jointY, elbowX + 1, elbowY);
      graphics.drawLine(elbowX - 1, elbowY, tipX - 1, tipY);
      graphics.drawLine(elbowX + 1, elbowY, tipX + 1, tipY);
      // Arguments are in RGB order, so the core is (255,255,200).
      graphics.setColor(innerR, innerG, innerB);
      graphics.drawLine(baseX, baseY, jointX, jointY);
      graphics.drawLine(jointX, jointY, elbowX, elbowY);
      graphics.drawLine(elbowX, elbowY, tipX, tipY);
    }
  }
}
