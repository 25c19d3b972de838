package com.nokia.mid.ui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDisplayGraphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils. The pixel work goes through MIDP 2.0's drawRGB and
 * getRGB as MicroEmulator serves them; images made here keep their alpha, which MIDP's mutable
 * images do not.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Pixels(g);
    }

    /** A mutable image of the given size filled with the ARGB colour argb (alpha 0 is transparent). */
    public static Image createImage(int width, int height, int argb) {
        return new ArgbImage(width, height, argb);
    }

    private static class Pixels implements DirectGraphics {
        private final Graphics g;

        Pixels(Graphics g) {
            this.g = g;
        }

        /**
         * The format argument is not read: pixels are always taken as 4444 ARGB, where the Nokia
         * API also draws its other pixel formats.
         */
        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                int width, int height, int manipulation, int format) {
            int rotation = (manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL)) % 360;
            boolean swap = rotation == ROTATE_90 || rotation == ROTATE_270;
            int outW = swap ? height : width;
            int[] rgb = new int[width * height];
            for (int sy = 0; sy < height; sy++) {
                for (int sx = 0; sx < width; sx++) {
                    int p = pixels[offset + sy * scanlength + sx];
                    int argb = (nibble(p >> 12) << 24) | (nibble(p >> 8) << 16) | (nibble(p >> 4) << 8) | nibble(p);
                    if (!transparency) {
                        argb |= 0xFF000000;
                    }
                    int fx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - sx : sx;
                    int fy = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - sy : sy;
                    int dx = fx, dy = fy;
                    if (rotation == ROTATE_90) {
                        dx = fy;
                        dy = width - 1 - fx;
                    } else if (rotation == ROTATE_180) {
                        dx = width - 1 - fx;
                        dy = height - 1 - fy;
                    } else if (rotation == ROTATE_270) {
                        dx = height - 1 - fy;
                        dy = fx;
                    }
                    rgb[dy * outW + dx] = argb;
                }
            }
            // drawRGB here does not clip, so only the part inside the clip is drawn
            int left = Math.max(x, g.getClipX()), top = Math.max(y, g.getClipY());
            int right = Math.min(x + outW, g.getClipX() + g.getClipWidth());
            int bottom = Math.min(y + (swap ? width : height), g.getClipY() + g.getClipHeight());
            if (right > left && bottom > top) {
                g.drawRGB(rgb, (top - y) * outW + left - x, outW, left, top, right - left, bottom - top, true);
            }
        }

        /**
         * Here too the format is ignored, and pixels always come back packed as 4444 ARGB, unlike
         * the Nokia API, which packs them in the format asked for.
         */
        public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
                int format) {
            int[] rgb = new int[width * height];
            ((DisplayGraphics) g).getImage().getRGB(rgb, 0, width, x, y, width, height);
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int argb = rgb[row * width + col];
                    pixels[offset + row * scanlength + col] = (short) ((((argb >>> 28) & 0xF) << 12)
                            | (((argb >> 20) & 0xF) << 8) | (((argb >> 12) & 0xF) << 4) | ((argb >> 4) & 0xF));
                }
            }
        }

        private static int nibble(int value) {
            return (value & 0xF) * 17;
        }
    }

    private static class ArgbImage extends MutableImage {
        private final BufferedImage img;

        ArgbImage(int width, int height, int argb) {
            img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    img.setRGB(x, y, argb);
                }
            }
        }

        public Graphics getGraphics() {
            Graphics2D g2d = img.createGraphics();
            g2d.setClip(0, 0, getWidth(), getHeight());
            return new J2SEDisplayGraphics(g2d, this);
        }

        public boolean isMutable() {
            return true;
        }

        public int getWidth() {
            return img.getWidth();
        }

        public int getHeight() {
            return img.getHeight();
        }

        public int[] getData() {
            return img.getRGB(0, 0, getWidth(), getHeight(), null, 0, getWidth());
        }

        public void getRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height) {
            img.getRGB(x, y, width, height, rgb, offset, scanlength);
        }
    }
}
