/*
 * Glide transformation that either circle-crops a bitmap through Glide's helper or draws it with
 * rounded corners into a pool bitmap. The type picks the mode and the radius sizes the corners.
 * The key only takes part in equality and the cache keys, which all use the same key, radius and
 * type.
 */
package com.calneno.common.framework.imageload.glide.transform;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Crops a bitmap to a circle, or rounds its corners. The key names the image in Glide's cache, so
 * one source under different keys is transformed and cached separately.
 */
public class ImageTransform extends BitmapTransformation {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_CIRCLE = 1;

    private static final String ID = "com.calneno.common.framework.imageload.glide.transform.ImageTransform";

    private final String key;
    private final float radius;
    private final int type;

    /**
     * Circle crop.
     */
    public ImageTransform() {
        // The empty key means every default circle crop shares one cache entry per source.
        this("", 0f, TYPE_CIRCLE);
    }

    /**
     * Corners rounded by radiusInPx.
     */
    public ImageTransform(String key, float radiusInPx) {
        this(key, radiusInPx, TYPE_NONE);
    }

    /**
     * TYPE_CIRCLE crops to a circle; any other type leaves the bitmap as it is.
     */
    public ImageTransform(String key, int type) {
        this(key, 0f, type);
    }

    private ImageTransform(String key, float radius, int type) {
        // A null key becomes empty, so equals and the cache keys never see null.
        this.key = key == null ? "" : key;
        this.radius = radius;
        this.type = type;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        if (type == TYPE_CIRCLE) {
            return TransformationUtils.circleCrop(pool, toTransform, outWidth, outHeight);
        }
        // A non-circle type with radius 0 or less returns the source unchanged. This includes
        // every unknown type built through the (key, type) constructor, since it passes radius 0.
        if (radius <= 0) {
            return toTransform;
        }
        // The source is drawn through a clamped shader into a same-size ARGB_8888 bitmap from the
        // pool. Only the rounded rectangle is painted, so the corners keep the transparent pixels
        // that Glide's pool.get returns.
        Bitmap result = pool.get(toTransform.getWidth(), toTransform.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(result).drawRoundRect(new RectF(0, 0, toTransform.getWidth(), toTransform.getHeight()), radius, radius, paint);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ImageTransform)) {
            return false;
        }
        ImageTransform other = (ImageTransform) o;
        return key.equals(other.key) && radius == other.radius && type == other.type;
    }

    @Override
    public int hashCode() {
        // Built from the same text as the disk key: ID + "a" + 8.0f + 0 yields ID followed by
        // "a8.00".
        return (ID + key + radius + type).hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update((ID + key + radius + type).getBytes(Charset.forName("UTF-8")));
    }
}
