/*
 * Turns a loaded Drawable into a Bitmap for the image-load listeners.
 */
package target;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * The Bitmap an ImageLoadListener gets for a loaded Drawable.
 */
final class Drawables {

    private Drawables() {
    }

    static Bitmap toBitmap(Drawable drawable) {
        // A BitmapDrawable hands back its own bitmap, shared, not copied.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // A drawable without an intrinsic size reports -1 here, so it gives null.
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds are restored so that drawing here does not change how the drawable draws
        // elsewhere.
        Rect oldBounds = drawable.copyBounds();
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        drawable.setBounds(oldBounds);
        return bitmap;
    }
}
