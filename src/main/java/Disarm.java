import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// The disarm item. It picks one of three colors (red/green/blue) in
// round-robin order via colorCounter, points at one of three static
// animations depending on its color and animates 8 frames, scaled by
// perspective.
public final class Disarm extends Entity {
	// One animation per color.
	public static Animation redImage;

	public static Animation greenImage;

	public static Animation blueImage;

	public static void loadAssets() {
		try {
			redImage = ResourceLoader.loadAnimation("/disarm_red.s2");
			greenImage = ResourceLoader.loadAnimation("/disarm_green.s2");
			blueImage = ResourceLoader.loadAnimation("/disarm_blue.s2");
		} catch (IOException ioe) {
		}
	}

	public static void releaseAssets() {
		redImage = greenImage = blueImage = null;
	}

	// Cycle order of colors. This global index walks 0,1,2
	// across successive spawns, wrapping back to 0 after 2.
	public static byte colorCounter = 0;

	public byte colorIndex;

	// Register as a disarm item.
	public Disarm() {
		kind = 6;
	}

	public final void spawn(int x, int y, int z) {
		super.spawn(x, y, z);
		// Post-increment assigns the old value, so successive spawns get 0, 1, 2, 0, ...
		colorIndex = colorCounter++; // next color in the cycle
		if (colorCounter > 2) {
			colorCounter = 0;
		}
		sprite = colorIndex == 0 ? redImage
				: colorIndex == 1 ? greenImage : blueImage;
		mask = 12288;
	}

	public final void update() {
		super.update();
		// scale is in 1024ths, giving frames 0..7 after clamping. For example, scale 1024 gives 8,
		// which is clamped to 7.
		animFrame = (byte) ((scale * 8) >> 10);
		if (animFrame < 0) {
			animFrame = 0;
		}
		if (animFrame >= 8) {
			animFrame = 7;
		}
	}

	public final void drawFront(Graphics g) {
		int aboveGround = baseY - sprite.size[3];
		if (aboveGround > clipBottom) {
			return;
		}
		g.setClip(0, 0, GameScreen.screenWidth, clipBottom);
		sprite.draw(g, screenX - sprite.size[2] / 2, aboveGround, animFrame + 1,
				false);
	}
}
