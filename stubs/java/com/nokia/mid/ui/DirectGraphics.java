package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's pixel access to a Graphics, with only the members the game calls.
 * Pixels are 16-bit 0xARGB, 4 bits a channel. A manipulation is a flip or'ed with a rotation
 * counter-clockwise in degrees; the flips are applied first.
 */
public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;
    int TYPE_USHORT_4444_ARGB = 4444;

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format);

    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);
}
