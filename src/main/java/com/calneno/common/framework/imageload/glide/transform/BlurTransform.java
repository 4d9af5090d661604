/*
 * Glide transformation that blurs with a separable box blur. Pixels are read into an array,
 * averaged along rows into a second array, then averaged along columns back into the first. The
 * result is written to a pool bitmap. Equality and both cache keys depend only on the radius, so
 * equal radii share cached results.
 */
package com.calneno.common.framework.imageload.glide.transform;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Blurs a bitmap with a box blur of the given radius in pixels, run horizontally then vertically.
 */
public class BlurTransform extends BitmapTransformation {

    private static final String ID = "com.calneno.common.framework.imageload.glide.transform.BlurTransform";

    private final float radius;

    public BlurTransform(float radius) {
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // The radius is rounded to whole pixels: 0.4 gives 0 and returns the bitmap untouched,
        // while 2.5 gives 3 and averages up to seven pixels per line.
        int r = Math.round(radius);
        if (r < 1) {
            return toTransform;
        }
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        int[] pixels = new int[width * height];
        toTransform.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        // The horizontal pass reads pixels into buffer and the vertical pass writes back into
        // pixels, so no pass reads what it is writing.
        blur(pixels, buffer, width, height, r, true);
        blur(buffer, pixels, width, height, r, false);
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Averages each pixel with its r neighbours on each side along rows (or columns).
     */
    static void blur(int[] in, int[] out, int width, int height, int r, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                long a = 0, red = 0, green = 0, blue = 0;
                int count = 0;
                // The window is clipped at the edges, so edge pixels average fewer neighbours.
                // With r = 2 and length 10, i = 0 uses k = 0..2 (count 3) and i = 5 uses k = 3..7
                // (count 5).
                for (int k = Math.max(0, i - r); k <= Math.min(length - 1, i + r); k++) {
                    int p = horizontal ? in[line * width + k] : in[k * width + line];
                    a += (p >>> 24) & 0xff;
                    red += (p >> 16) & 0xff;
                    green += (p >> 8) & 0xff;
                    blue += p & 0xff;
                    count++;
                }
                // Integer division truncates each mean, so a sum of 10 over count 3 gives 3; the
                // four means are then packed back as ARGB.
                int value = (int) (a / count) << 24 | (int) (red / count) << 16 | (int) (green / count) << 8 | (int) (blue / count);
                if (horizontal) {
                    out[line * width + i] = value;
                } else {
                    out[i * width + line] = value;
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlurTransform && ((BlurTransform) o).radius == radius;
    }

    @Override
    public int hashCode() {
        return (ID + radius).hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update((ID + radius).getBytes(Charset.forName("UTF-8")));
    }
}
