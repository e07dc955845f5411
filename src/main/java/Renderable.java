/*
 * Declares drawing callbacks: a plain paint, and one that takes a frame number.
 */
import javax.microedition.lcdui.Graphics;

public interface Renderable {

   void paint(Graphics graphics);

   void paintFrame(Graphics graphics, int frame);
}
