/*
 * Places a road object, given by lateral worldX, altitude and depth along the track, on screen
 * relative to the player's road position, and draws its ground shadow. update turns the world
 * position into a screen position, a shadow row, a shadow level looked up from terrain, and a clip
 * row set by the road crests in front. drawShadow reads all of these, so update must run first in
 * each frame. spawn sets the position and marks the actor active, and subclasses override
 * renderExtra to draw their sprites.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
    public int altitude;
    public int baseHeight = 7168;
    public byte frame;
    public byte health;
    public short screenX;
    public short screenY;
    public int worldX;
    public SpriteSheet sprite;
    public int depth;
    public boolean active = false;
    public short scale;
    public short shadowY;
    public int distance;
    public byte shadowLevel;
    public short horizonY;
    public boolean alive = false;

    /**
     * Sets the position, resets the frame to 0 and marks the actor active; health, alive and the
     * sprite are left as they were.
     */
    public void spawn(int worldX, int altitude, int depth) {
        this.worldX = worldX;
        this.altitude = altitude;
        this.depth = depth;
        this.frame = 0;
        this.active = true;
    }

    // Projects the world position onto the screen and works out the shadow and clip line.
    public void update() {
        // Every projection below is an offset from this anchor: the horizontal centre, 80 rows
        // above the bottom.
        this.screenX = (short) (MainCanvas.screenWidth / 2);
        this.screenY = (short) (MainCanvas.screenHeight - 80);
        int relDepth = this.depth - RoadStage.playerPos;
        // distance is reused: first as relDepth/128 for the slope correction, then as a scale of
        // 131072/relDepth, and finally as two thirds of that scale.
        this.distance = relDepth / 128;
        int trackY = RoadStage.getTrackHeight(this.depth) - RoadStage.baseHeight - GameData.mulFixed(this.distance, RoadStage.curveSlope) * 32;
        int projectedAlt = ((relDepth - 5120) / 20) + 22528 - trackY;
        int perspective = GameData.divFixed(projectedAlt - this.altitude, relDepth) * 128;
        int shadowPerspective = GameData.divFixed(projectedAlt, relDepth) * 128;
        this.distance = GameData.divFixed(4096 * 32, relDepth);
        int edge = RoadStage.getLeftEdge(this.depth) - GameData.mulFixed(relDepth - 256 * 128, RoadStage.roadWidthDelta / 32) - RoadStage.baseLeft;
        int lateral = GameData.mulFixed((edge + RoadStage.scrollOffset) - this.worldX, this.distance);
        this.shadowY = (short) (this.screenY + (shadowPerspective >> 10));
        this.screenX = (short) (this.screenX - (lateral >> 10));
        this.screenY = (short) (this.screenY + (perspective >> 10));
        this.distance = (this.distance * 2) / 3;
        // Turns worldX into a lane column from 0 to 3, picking one of the 4 entries per terrain
        // type in collisionTable.
        int lat = (GameData.mulFixed(this.worldX, 1400) * 4 / 128) >> 10;
        lat += 2;
        int segment = (this.depth >> 10) / 32;
        // Only one wrap is subtracted, so depth must stay below twice the track length for segment
        // to index tileTypes.
        segment = segment >= RoadStage.segmentCount ? segment - RoadStage.segmentCount : segment;
        if (lat < 0) {
            lat = 0;
        }
        if (lat > 3) {
            lat = 3;
        }
        byte terrain = RoadStage.tileTypes[segment];
        this.shadowLevel = RoadStage.collisionTable[lat + terrain * 4];
        this.horizonY = 80;
        // The walk stops at the first crest beyond relDepth, so crestPositions must be
        // ascending. horizonY keeps the smallest crest row passed and never goes above 80.
        for (int i = 0; i < RoadStage.crestCount; i++) {
            if (relDepth < RoadStage.crestPositions[i]) {
                break;
            }
            byte clip = RoadStage.crestRows[i];
            if (clip < this.horizonY) {
                this.horizonY = clip;
            }
        }
        // Turns the crest row, which is measured from 80 rows above the bottom, into an absolute
        // screen row.
        this.horizonY = (short) (MainCanvas.screenHeight - 80 + this.horizonY);
    }

    public void drawShadow(Graphics g) {
        // Nothing is drawn when the shadow lies below the crest clip or the actor has no sprite,
        // and a shadowLevel of 99 also suppresses it.
        if (this.shadowY > this.horizonY || this.sprite == null) {
            return;
        }
        if (this.shadowLevel != 99) {
            g.setClip(0, 0, MainCanvas.screenWidth, this.horizonY);
            short[] offsets = this.sprite.getOffsets(this.frame + 1);
            // The shadow ellipse is 3/4 of the frame width, and its height is half of that; for
            // example, a 40-pixel frame gives a 30x15 ellipse.
            int shadowW = (offsets[2] * 3) / 4;
            int shadowH = (shadowW * 3) / 6;
            g.setColor(RoadStage.backgroundColors[RoadStage.worldIndex]);
            g.fillArc(this.screenX - (shadowW / 2), (this.shadowY - (shadowH / 2)) - 1, shadowW, shadowH, 0, 360);
        }
    }

    public void renderExtra(Graphics g) {
    }
}
