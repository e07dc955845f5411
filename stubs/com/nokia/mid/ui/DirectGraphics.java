// Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), which no registry serves.
// It holds only the members that the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;

    /** Draws the image with a manipulation. */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
