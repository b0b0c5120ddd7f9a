/*
 * Copies the pixels into an array, averages along rows into a second buffer, then along columns
 * back into the first, and returns the result in a new ARGB_8888 bitmap.
 */
package com.seldevel.kdg.util;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap with a box blur (one horizontal and one vertical pass) into a new bitmap, so the
 * source may be recycled afterwards. A null source gives null.
 */
public final class BitmapBlur {

    private BitmapBlur() {
    }

    public static Bitmap blurBitmap(Bitmap source, int radius) {
        if (source == null) {
            return null;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        // A radius of 0 or less skips both passes, which gives an unblurred copy.
        if (radius > 0) {
            // Each pass reads one buffer and writes the other. Working in place would break the
            // running sums, because they would take in pixels that were already averaged.
            int[] temp = new int[w * h];
            blurPass(pixels, temp, w, h, radius, 1, w);
            // Swapping length with lines, and step with lineStep, turns the row pass into a column
            // pass: step w moves down a column, and lineStep 1 moves to the next column.
            blurPass(temp, pixels, h, w, radius, w, 1);
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Averages each pixel with its neighbours within radius along one direction. length is the
     * size along that direction, lines the number of lines; step moves along a line, lineStep to
     * the next line.
     */
    private static void blurPass(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            // Running sums over the window [i - radius, i + radius], clipped to the line.
            int a = 0, r = 0, g = 0, b = 0;
            for (int k = 0; k <= Math.min(radius, length - 1); k++) {
                int p = in[base + k * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // n counts only the pixels inside the line. With length 5 and radius 1, n is 2 at
                // i = 0, 3 at i = 1 to 3, and 2 at i = 4, so edge pixels are divided by their true
                // count.
                int n = Math.min(length - 1, i + radius) - Math.max(0, i - radius) + 1;
                // Each average is at most 255, so the four shifted values never overlap; integer
                // division rounds down.
                out[base + i * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
                int leaving = i - radius;
                if (leaving >= 0) {
                    int p = in[base + leaving * step];
                    a -= p >>> 24;
                    r -= (p >> 16) & 0xff;
                    g -= (p >> 8) & 0xff;
                    b -= p & 0xff;
                }
                // The sums are updated after the write, so they already hold the window for i + 1
                // when the next pixel is computed.
                int entering = i + radius + 1;
                if (entering < length) {
                    int p = in[base + entering * step];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                }
            }
        }
    }
}
