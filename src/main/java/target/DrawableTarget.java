/*
 * Passes the events of a Glide Drawable load without a view to an ImageLoadListener, turning the
 * Drawable into a Bitmap on success, since the listener takes bitmaps.
 */
package target;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.calneno.common.framework.imageload.ImageLoadListener;
import com.calneno.common.framework.imageload.ImageOptions;

/**
 * Target of a GlideImageLoader load without a view: the result only goes to the ImageLoadListener.
 */
public class DrawableTarget extends CustomTarget<Drawable> {

    private final String url;
    private final ImageOptions options;
    private final ImageLoadListener listener;

    public DrawableTarget(String url, ImageOptions options, ImageLoadListener listener) {
        this.url = url;
        this.options = options;
        this.listener = listener;
    }

    @Override
    public void onLoadStarted(@Nullable Drawable placeholder) {
        super.onLoadStarted(placeholder);
        if (listener != null) {
            listener.onStart(url, options);
        }
    }

    @Override
    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
        if (listener != null) {
            // Drawables.toBitmap returns null for a drawable with no intrinsic size, so onSuccess
            // can get null. A BitmapDrawable gives its own bitmap, not a copy.
            listener.onSuccess(url, options, Drawables.toBitmap(resource));
        }
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
        // Comes on cancel and also when a finished request is cleared, so it may follow onSuccess.
        if (listener != null) {
            listener.onCancel(url, options);
        }
    }
}
