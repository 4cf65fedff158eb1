// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * manipulation is a rotation of 0, 90, 180 or 270 degrees counter-clockwise, a flip flag, or a
 * flip flag or'd with a rotation. Flips apply before the rotation.
 */
public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;

    /**
     * Nokia's interface also has pixel, polygon and triangle methods and rotation constants,
     * absent here.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
