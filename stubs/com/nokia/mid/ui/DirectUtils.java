// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): hands out a DirectGraphics that draws
// onto the given Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new PixelGraphics(g);
    }
}
