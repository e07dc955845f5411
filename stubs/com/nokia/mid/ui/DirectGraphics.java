// Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), which no registry serves.
// It holds only the member that the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /** Draws the image with a manipulation; 8192 is the horizontal flip. */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
