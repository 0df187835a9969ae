// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): the one call the game makes.
package com.nokia.mid.ui;

public interface DirectGraphics {

    void drawPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
