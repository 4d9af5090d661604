/*
 * A Glide RequestListener for Bitmap loads. It holds the url, options and listener of one request,
 * all fixed at construction, and passes them back unchanged when Glide reports a failure.
 */
package listener;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.calneno.common.framework.imageload.ImageLoadListener;
import com.calneno.common.framework.imageload.ImageOptions;

/**
 * Reports a failed bitmap load of GlideImageLoader to its ImageLoadListener; success is reported
 * by the target. Glide still handles both (returns false).
 */
public class BitmapRequestListener implements RequestListener<Bitmap> {

    private final String url;
    private final ImageOptions options;
    private final ImageLoadListener listener;

    public BitmapRequestListener(String url, ImageOptions options, ImageLoadListener listener) {
        this.url = url;
        this.options = options;
        this.listener = listener;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
        // With no listener, a failure goes unreported here; the GlideException may be null, as the
        // annotation allows.
        if (listener != null) {
            listener.onFailure(url, options, e);
        }
        // Returning false leaves the failure unhandled, so Glide goes on to call the target's own
        // onLoadFailed, for example to show an error drawable.
        return false;
    }

    @Override
    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
        // Returning false lets Glide deliver the bitmap to the target as usual, and the target
        // reports success from there.
        return false;
    }
}
