// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws through MIDP 2.0's Graphics.drawRegion with the matching Sprite transform.
 */
public class DirectUtils {
    /**
     * Sprite transforms by clockwise quarter turns 0 to 3, plain and mirrored.
     */
    private static final int[][] TRANSFORMS = {
            {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270},
            {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270}
    };

    /**
     * Nokia's DirectUtils also offers createImage methods, absent here.
     */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
                int counterClockwise = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
                // A vertical flip is a horizontal one followed by a half turn.
                if ((manipulation & FLIP_VERTICAL) != 0) {
                    mirror = !mirror;
                    counterClockwise += 180;
                }
                // An angle that is not a multiple of 90 is truncated here, where Nokia's drawImage
                // throws IllegalArgumentException.
                int quarters = (4 - counterClockwise / 90 % 4) % 4;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                        TRANSFORMS[mirror ? 1 : 0][quarters], x, y, anchor);
            }
        };
    }
}
