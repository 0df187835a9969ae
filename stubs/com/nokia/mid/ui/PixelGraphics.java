// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): draws the two 1-bit formats the game
// uses onto a MIDP Graphics. Format 1 packs rows, 8 pixels a byte, most significant bit leftmost;
// format -1 packs 8-row bands, a byte per column, least significant bit on top. Pixel bit 1 is
// black, mask bit 1 is drawn, and a null mask draws every pixel.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

class PixelGraphics implements DirectGraphics {

    private final Graphics g;

    PixelGraphics(Graphics g) {
        this.g = g;
    }

    public void drawPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int r = 0; r < height; r++) {
            for (int c = 0; c < width; c++) {
                if (transparencyMask == null || bit(transparencyMask, offset, scanlength, c, r, format)) {
                    argb[r * width + c] = bit(pixels, offset, scanlength, c, r, format) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
        }
        g.drawRGB(argb, 0, width, x, y, width, height, true);
    }

    private static boolean bit(byte[] data, int offset, int scanlength, int c, int r, int format) {
        if (format == -1) {
            int row = offset / scanlength + r;
            return (data[row / 8 * scanlength + offset % scanlength + c] >> (row % 8) & 1) != 0;
        }
        int index = offset + r * scanlength + c;
        return (data[index / 8] >> (7 - index % 8) & 1) != 0;
    }
}
