// Stand-in for the Nokia UI API's DirectUtils: hands out a DirectGraphics that draws through MIDP
// 2.0 Graphics, mirroring with drawRegion and Sprite.TRANS_MIRROR.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                if (manipulation == FLIP_HORIZONTAL) {
                    g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
                } else {
                    g.drawImage(image, x, y, anchor);
                }
            }
        };
    }
}
