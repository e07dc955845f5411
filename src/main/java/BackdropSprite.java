/*
 * Draws a white banner strung between two poles above the horizon, in the current world's dark
 * road colour. Spawn pins it to a fixed worldX and altitude whatever the spawn arguments, and it
 * draws no shadow.
 */
import javax.microedition.lcdui.Graphics;

public final class BackdropSprite extends Actor
{
  public BackdropSprite()
  {
    this.health = 8;
  }

  public final void spawn(int x, int y, int z)
  {
    super.spawn(x, y, z);
    this.worldX = -71680;
    this.altitude = 61440;
  }

  public final void update()
  {
    super.update();
  }

  public final void drawShadow(Graphics graphics)
  {
  }

  public final void renderExtra(Graphics graphics)
  {
    // Skipped once its anchor falls below horizonY. The clip then keeps every rectangle above the
    // horizon line.
    if (this.screenY > horizonY)
      return;
    graphics.setClip(0, 0, MainCanvas.screenWidth, horizonY);
    // Sizes are projected by the distance from the camera
    int relativeDepth = this.depth - RoadStage.playerPos;
    int poleHeight = 128 * GameData.divFixed(65536, relativeDepth) >> 10;
    // Width grows linearly with distance: distance 1024 gives 210 pixels, and 512 gives 105.
    int bannerWidth = this.distance * 210 >> 10;
    int poleWidth = 128 * GameData.divFixed(5120, relativeDepth) >> 10;
    // Clamped to one pixel so that a projected width that rounds to zero still draws a pole.
    if (poleWidth < 1)
      poleWidth = 1;
    int bannerHeight = 128 * GameData.divFixed(10240, relativeDepth) >> 10;
    graphics.setColor(RoadStage.roadColorDark[RoadStage.worldIndex]);
    // The two poles sit just outside the banner's left and right edges.
    graphics.fillRect(this.screenX - poleWidth, this.screenY, poleWidth, poleHeight);
    graphics.fillRect(this.screenX + bannerWidth, this.screenY, poleWidth, poleHeight);
    graphics.setColor(16777215);
    graphics.fillRect(this.screenX, this.screenY, bannerWidth, bannerHeight);
  }
}
