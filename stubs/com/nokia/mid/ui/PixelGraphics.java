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
        // Only the part inside the clip is drawn, as on the phone.
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int w = Math.min(x + width, g.getClipX() + g.getClipWidth()) - left;
        int h = Math.min(y + height, g.getClipY() + g.getClipHeight()) - top;
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] argb = new int[w * h];
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                int pc = left - x + c;
                int pr = top - y + r;
                if (transparencyMask == null || bit(transparencyMask, offset, scanlength, pc, pr, format)) {
                    argb[r * w + c] = bit(pixels, offset, scanlength, pc, pr, format) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
        }
        g.drawRGB(argb, 0, w, left, top, w, h, true);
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
