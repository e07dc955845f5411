/*
 * Projects an object from world coordinates (lateral, height, depth) to the screen, with a
 * depth-dependent scale, on each update. It also picks a frame from the Config tables by depth
 * tile and lateral column, and works out a clip bottom from depth bounds. spawn places and
 * activates the object, and subclasses override update and drawFront and call super.update. update
 * must run before drawShadow, because it sets screenX, shadowY, clipBottom and frame.
 */
import javax.microedition.lcdui.Graphics;

public class Entity {

   public int lateral;
  public int height;
    public int depth;
  
    public short screenX;
    public short baseY;       // sprite bottom screen Y
    public short shadowY;     // shadow screen Y (ground level)
    public int scale;
  
    public boolean active=false;
 
          public boolean enabled=false;
    
    public Animation sprite;
    public byte animFrame;
    public byte frame;
    public byte kind;
  
    public short range;
    public short clipBottom;  // lowest screen Y at which this entity is drawn
    public int mask=0x1c00;

    public void spawn(int lat, int h, int d) {
        this.lateral = lat;
        this.height =  h;
        this.depth   =  d;
        this.animFrame = 0;
        active = true;
    }
    
    public void update() {
        screenX = (short) (GameScreen.screenWidth / 2);
        baseY = (short) (GameScreen.screenHeight - 80);

        // The scale computed from this distance only feeds the pitch correction below; it is
        // overwritten with divFixed(131072, distFromFar).
        int distFromFar = depth - Config.viewBase;
        
          scale = distFromFar / 128;

        // Horizon screen Y for this depth, corrected by the pitch
        int screenYThresh = Config.horizonAt(depth);
        int screenY2Max = GameData.mulFixed(scale, Config.pitchFactor);
        int horizonY = screenYThresh - Config.horizonOffset - screenY2Max * 32;

        // At distFromFar = 5120 the middle term is zero, so inarg2 = 22528 - horizonY.
        // heightOffset subtracts the object's height first, so the sprite base sits above the
        // shadow line by an amount that shrinks with distance.
        int inarg2 = 22528 + (distFromFar - 5120) / 20 - horizonY;
        int heightOffset = 128 * GameData.divFixed(inarg2 - height, distFromFar);
        int groundOffset = 128 * GameData.divFixed(inarg2, distFromFar);
        scale = GameData.divFixed(131072, distFromFar);

        int spreadW = Config.spreadAt(depth) - GameData.mulFixed(distFromFar - 32768, Config.spanScale/32) - Config.baseShift;

        int dx = Config.cameraX + spreadW - lateral;
        int slatex = GameData.mulFixed(dx, scale);

        // Shadow ground line position
        shadowY = (short) (baseY + (groundOffset >> 10));
        screenX -= slatex >> 10;
        baseY += heightOffset >> 10;

        // Shrink sprite with depth (foreshortening)
        scale = scale * 2 / 3;

        // skadj is the lateral column shifted by 2 and then clamped to 0..3, so it always selects
        // one of the four entries in a frameTable row.
        int frameCol = GameData.mulFixed(lateral, 1400) * 4 / 128 >> 10;
        int skadj = frameCol + 2;

        int tileIndex = (depth >> 10) / 32;
        // A single subtraction brings indices in [tileCount, 2*tileCount) back into range.
        if (tileIndex >= Config.tileCount)  tileIndex -=  Config.tileCount;

        // Clamp skadj to [0,3]
        if (skadj < 0)  skadj = 0;
        if (skadj > 3)  skadj = 3;

        byte row = Config.tileRowMap[tileIndex];
        frame = (byte) Config.frameTable[row * 4 + skadj];

        // Clip bottom: smallest bound value among the bounds already reached
        clipBottom = 80;

        // Scans while the distance has reached each start, stopping at the first one not reached,
        // and keeps the smallest value passed, starting from 80.
        for (int i = 0; i < Config.boundCount && distFromFar >= Config.boundStarts[i]; i++) {
            byte bound = Config.boundValues[i];
            if (bound < clipBottom) clipBottom = bound;
        }

        clipBottom +=  GameScreen.screenHeight - 80;
    }
 
    public void drawShadow(Graphics g) {
        if (shadowY > clipBottom || sprite == null) return;
        // frame 99: no shadow
        if (frame == 99) return;
        // Clip to the entity's clip bottom
        g.setClip(0, 0, GameScreen.screenWidth, clipBottom);

        // The ellipse is three quarters of the sprite rect width for frame animFrame+1, and half
        // that tall. For example, a width of 40 gives a 30x15 ellipse centred on screenX, one
        // pixel above shadowY.
        int w = (sprite.getRect(animFrame + 1)[2]) * 3/ 4;
        int h = w * 3/ 6;
          g.setColor(Config.colorTable[Config.colorIndex]);

        g.fillArc(screenX - w / 2, shadowY - h / 2 - 1, w, h, 0, 360);

    }

    /**
     * Draws nothing here; subclasses such as Spider draw their sprites.
     */
    public void drawFront(Graphics g) {
    }
}
