/*
 * Works like DrawableImageViewTarget, but each step also reaches an ImageLoadListener with the url
 * and options, and the loaded Drawable is passed on as a Bitmap.
 */
package target;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.calneno.common.framework.imageload.ImageLoadListener;
import com.calneno.common.framework.imageload.ImageOptions;

/**
 * Target of a GlideImageLoader load into an ImageView: the view shows the result, and the
 * ImageLoadListener hears of start, success and cancel.
 */
public class DrawableViewTarget extends DrawableImageViewTarget {

    private final String url;
    private final ImageOptions options;
    private final ImageLoadListener listener;

    public DrawableViewTarget(ImageView view, String url, ImageOptions options, ImageLoadListener listener) {
        super(view);
        this.url = url;
        this.options = options;
        this.listener = listener;
    }

    @Override
    public void onLoadStarted(@Nullable Drawable placeholder) {
        // The placeholder is set in the view first.
        super.onLoadStarted(placeholder);
        if (listener != null) {
            listener.onStart(url, options);
        }
    }

    @Override
    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
        // The view gets the Drawable itself, with any transition. Only the listener sees the
        // converted Bitmap, which may be null for a drawable without intrinsic size.
        super.onResourceReady(resource, transition);
        if (listener != null) {
            listener.onSuccess(url, options, Drawables.toBitmap(resource));
        }
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
        // super shows the placeholder; the listener then hears onCancel even when the request had
        // succeeded before.
        super.onLoadCleared(placeholder);
        if (listener != null) {
            listener.onCancel(url, options);
        }
    }
}
