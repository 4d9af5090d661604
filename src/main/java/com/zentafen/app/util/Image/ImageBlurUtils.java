/*
 * Blurs a bitmap by copying its pixels into one int array, running a box blur along every row into
 * a scratch array, then along every column back into the first array, and writing the result into
 * a new ARGB_8888 bitmap. Each pass keeps running per-channel sums over a window of 2r+1 pixels,
 * so its cost does not grow with the radius. Pixels past an edge repeat the edge pixel.
 */
package com.zentafen.app.util.Image;

import android.graphics.Bitmap;

/**
 * 图片模糊（box blur，横竖各一遍）
 */
public final class ImageBlurUtils {

    private ImageBlurUtils() {
    }

    /**
     * A blurred copy of source; radius in pixels (1 to 25 is typical). The source is left as is.
     * Returns null for a null or recycled source.
     */
    public static Bitmap blur(Bitmap source, int radius) {
        if (source == null || source.isRecycled()) {
            return null;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        // A radius of zero or less skips both passes, so the result is a plain copy of the source
        // pixels.
        if (radius > 0) {
            int[] tmp = new int[w * h];
            boxPass(pixels, tmp, w, h, radius, true);
            boxPass(tmp, pixels, w, h, radius, false);
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    private static void boxPass(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            long a = 0, red = 0, g = 0, b = 0;
            int count = 0;
            // Seeds the window for position 0 with clamped indices. With r = 2 it sums the first
            // pixel three times plus the second and third, and count ends at 2r+1 = 5, the divisor
            // for every position of the line.
            for (int i = -r; i <= r; i++) {
                int p = in[index(line, clamp(i, len), w, horizontal)];
                a += p >>> 24; red += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                count++;
            }
            for (int i = 0; i < len; i++) {
                out[index(line, i, w, horizontal)] = (int) ((a / count) << 24 | (red / count) << 16 | (g / count) << 8 | (b / count));
                // Slides the window one step: the pixel at i-r leaves and the one at i+r+1 enters,
                // both clamped to the line, so the sums stay right at the edges.
                int pOut = in[index(line, clamp(i - r, len), w, horizontal)];
                int pIn = in[index(line, clamp(i + r + 1, len), w, horizontal)];
                a += (pIn >>> 24) - (pOut >>> 24);
                red += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }

    private static int index(int line, int i, int w, boolean horizontal) {
        return horizontal ? line * w + i : i * w + line;
    }
}
