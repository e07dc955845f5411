/*
 * Shows a credits sprite that can fall under gravity and bounce, with an animation frame picked
 * from its projected distance. loadResources must run before spawn, because it fills the shared
 * sheet and sets frameCount: 4 in game mode 1, otherwise 11. Each update first applies the fall,
 * then lets super.update project the actor, then turns distance into a frame.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class CreditsSprite extends Actor
{
  public static SpriteSheet creditsImage;
  public static byte frameCount = 0;
  public static int gravity = 192;
  public static int minBounce = 32;
  public boolean falling;
  public int velocityY;

  public static void loadResources()
  {
    try
    {
      creditsImage = ResourceLoader.loadSpriteSheet("/credits.s2");
    }
    catch (IOException e)
    {
    }
    if (RoadStage.gameMode == 1)
      frameCount = 4;
    else
      frameCount = 11;
  }

  public static void unloadResources()
  {
    creditsImage = null;
  }

  public CreditsSprite()
  {
    this.health = 1;
  }

  public final void spawn(int x, int y, int z)
  {
    super.spawn(x, y, z);
    this.sprite = creditsImage;
    this.falling = false;
    this.velocityY = 0;
    this.baseHeight = 12288;
  }

  public final void update()
  {
    if (this.falling)
    {
      // While falling, velocity drops by 192 each frame and altitude moves by the new velocity.
      this.velocityY -= gravity;
      this.altitude += this.velocityY;
      if ((this.altitude <= 0) && (this.velocityY < 0))
        if (this.shadowLevel == 99)
        {
          // With shadowLevel 99 nothing bounces: only depth is reset to 10240 behind the player's
          // distance.
          this.depth = (HugoPlayer.distance - 10240);
        }
        else
        {
          // Bounce off the ground at half speed until too slow
          this.altitude = (-this.altitude);
          // Worked example: velocityY -1000 becomes 500. A landing at -60 becomes 30, which is
          // under minBounce (32), so the sprite comes to rest on the ground.
          this.velocityY = (-(this.velocityY * 2 / 4));
          if (this.velocityY < minBounce)
          {
            this.velocityY = 0;
            this.altitude = 0;
          }
        }
    }
    super.update();
    // Distance maps linearly onto frames: distance 512 with frameCount 11 gives frame 5. The
    // result is clamped to [0, frameCount-1].
    this.frame = (byte)(this.distance * frameCount >> 10);
    if (this.frame < 0)
      this.frame = 0;
    if (this.frame >= frameCount)
      this.frame = (byte)(frameCount - 1);
  }

  public final void renderExtra(Graphics graphics)
  {
    int drawY;
    if ((drawY = this.screenY - this.sprite.defaultOffsets[3]) > horizonY)
      return;
    graphics.setClip(0, 0, MainCanvas.screenWidth, horizonY);
    // The sprite is centred on screenX by half of defaultOffsets[2]. The sheet frame used is one
    // past frame.
    this.sprite.drawFrame(graphics, this.screenX - this.sprite.defaultOffsets[2] / 2, drawY, this.frame + 1, false);
  }
}
