/*
 * Implements image loading on Glide: load2 and display both funnel into doLoad, which validates
 * the input, picks the view's or the application's context and skips destroyed Activities. doLoad
 * then sends an animated request down the Bitmap path and any other down the Drawable path. Both
 * paths apply RequestOptions from buildRequestOptions, add any matching transition options, wrap
 * the caller's listener in a request listener, and load into a view target when a view is given or
 * into a viewless target otherwise.
 */
package com.calneno.common.framework.imageload.glide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.calneno.common.framework.imageload.ActivityUtils;
import com.calneno.common.framework.imageload.ImageLoadListener;
import com.calneno.common.framework.imageload.ImageOptions;
import com.calneno.common.util.AppContextHolder;

import listener.BitmapRequestListener;
import listener.DrawableRequestListener;
import target.BitmapTarget;
import target.BitmapViewTarget;
import target.DrawableTarget;
import target.DrawableViewTarget;

public final class GlideImageLoader extends com.calneno.common.framework.imageload.AbstractImageLoader {
	/**
	 * Each RequestOptions call returns the options to keep using, so every result is reassigned to
	 * requestOptions.
	 */
	private RequestOptions buildRequestOptions(ImageOptions options, ImageView imageView) {
		RequestOptions requestOptions = new RequestOptions();
		if (options.getWidth() > 0 && options.getHeight() > 0) {
			requestOptions = requestOptions.override(options.getWidth(), options.getHeight());
		}
		// Inverts the flag: memoryCache true means Glide may use its memory cache.
		requestOptions = requestOptions.skipMemoryCache(!options.isMemoryCache());
		// Explicit choices map RESULT to RESOURCE (the transformed output) and SOURCE to DATA (the
		// raw fetched bytes).
		if (options.isDiskCacheStrategySet()) {
			switch (options.getDiskCacheStrategy()) {
				case NONE: {
					requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
					break;
				}
				case RESULT: {
					requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.RESOURCE);
					break;
				}
				case SOURCE: {
					requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.DATA);
					break;
				}
				case ALL: {
					requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);
					break;
				}
				default: {
					requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.RESOURCE);
					break;
				}
			}
		} else {
			// With no explicit strategy, a viewless load caches raw data and a display caches the
			// resized result.
			if (imageView == null) {
				requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.DATA);
			} else {
				requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.RESOURCE);
			}
		}
		switch (options.getPriority()) {
			case HIGH: {
				requestOptions = requestOptions.priority(Priority.HIGH);
				break;
			}
			case NORMAL: {
				requestOptions = requestOptions.priority(Priority.NORMAL);
				break;
			}
			case LOW: {
				requestOptions = requestOptions.priority(Priority.LOW);
				break;
			}
			// The default branch runs only for a Priority constant that this switch does not list.
			default: {
				requestOptions = requestOptions.priority(Priority.NORMAL);
				break;
			}
		}
		switch (options.getBitmapConfig()) {
			case RGB_565: {
				requestOptions = requestOptions.format(DecodeFormat.PREFER_RGB_565);
				break;
			}
			case ARGB_8888: {
				requestOptions = requestOptions.format(DecodeFormat.PREFER_ARGB_8888);
				break;
			}
			default: {
				requestOptions = requestOptions.format(DecodeFormat.PREFER_RGB_565);
				break;
			}
		}
		// Ids left at -1 are skipped, so Glide shows nothing for that state.
		if (options.getPlaceholderResId() > 0) {
			requestOptions = requestOptions.placeholder(options.getPlaceholderResId());
		}
		if (options.getErrorResId() > 0) {
			requestOptions = requestOptions.error(options.getErrorResId());
		}
		if (options.getFallbackResId() > 0) {
			requestOptions = requestOptions.fallback(options.getFallbackResId());
		}
		// The Glide array has the same length as the source array. Only Transformation entries are
		// copied into it, and MultiTransformation applies them in array order.
		if (options.getTransformations() != null) {
			Object[] objTransformations = options.getTransformations();
			Transformation[] transformations = new Transformation[objTransformations.length];
			for (int i = 0; i < transformations.length; i++) {
				Object obj = objTransformations[i];
				if (obj != null && obj instanceof Transformation) {
					transformations[i] = (Transformation) obj;
				}
			}
			requestOptions = requestOptions.transform(new MultiTransformation<>(transformations));
		}
		return requestOptions;
	}

	/**
	 * The view's context; a load without a view (load2, load3) uses the application's.
	 */
	@Nullable
	private Context getContext(ImageView imageView) {
		if (imageView == null) {
			return AppContextHolder.getContext();
		}
		return imageView.getContext();
	}

	/**
	 * The Bitmap path, which doLoad takes when isAnimate is true.
	 */
	private void loadBitmap(String url, ImageOptions options, Context context, ImageView imageView, ImageLoadListener listener) {
		RequestBuilder<Bitmap> bitmapRequestBuilder = Glide.with(context)
			.asBitmap()
			.load(url)
			.apply(buildRequestOptions(options, imageView));
		if (options.getBitmapTransformations() != null) {
			Object[] bitmapTransformations = options.getBitmapTransformations();
			for (Object obj : bitmapTransformations) {
				// Only BitmapTransitionOptions entries are applied; a later match replaces the
				// transition set by an earlier one.
				if (obj != null && obj instanceof BitmapTransitionOptions) {
					bitmapRequestBuilder = bitmapRequestBuilder.transition((BitmapTransitionOptions) obj);
				}
			}
		}
		bitmapRequestBuilder = bitmapRequestBuilder.addListener(new BitmapRequestListener(url, options, listener));
		// Without a view the request goes to BitmapTarget, which receives the result through the
		// same url, options and listener.
		if (imageView == null) {
			bitmapRequestBuilder.into(new BitmapTarget(url, options, listener));
		} else {
			bitmapRequestBuilder.into(new BitmapViewTarget(imageView, url, options, listener));
		}
	}

	/**
	 * The Drawable path, used when isAnimate is false. It mirrors loadBitmap but applies only
	 * DrawableTransitionOptions.
	 */
	private void loadDrawable(String url, ImageOptions options, Context context, ImageView imageView, ImageLoadListener listener) {
		RequestBuilder<Drawable> drawableRequestBuilder = Glide.with(context)
			.asDrawable()
			.load(url)
			.apply(buildRequestOptions(options, imageView));
		if (options.getBitmapTransformations() != null) {
			Object[] bitmapTransformations = options.getBitmapTransformations();
			for (Object obj : bitmapTransformations) {
				if (obj != null && obj instanceof DrawableTransitionOptions) {
					drawableRequestBuilder = drawableRequestBuilder.transition((DrawableTransitionOptions) obj);
				}
			}
		}
		drawableRequestBuilder = drawableRequestBuilder.addListener(new DrawableRequestListener(url, options, listener));
		if (imageView == null) {
			drawableRequestBuilder.into(new DrawableTarget(url, options, listener));
		} else {
			drawableRequestBuilder.into(new DrawableViewTarget(imageView, url, options, listener));
		}
	}

	private void doLoad(String url, ImageOptions options, ImageView imageView, ImageLoadListener listener) {
		// A null or empty url, null options, or a missing context all return silently, with no
		// listener callback.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		if (options == null) {
			return;
		}
		final Context context = getContext(imageView);
		if (context == null) {
			return;
		}
		// Glide refuses to start a load for a destroyed Activity, so the request is dropped here
		// instead.
		if (context instanceof Activity) {
			if (ActivityUtils.isActivityDestroyed((Activity) context)) {
				return;
			}
		}
		// Animated options go to the Bitmap request and unanimated options to the Drawable
		// request.
		if (options.isAnimate()) {
			loadBitmap(url, options, context, imageView, listener);
		} else {
			loadDrawable(url, options, context, imageView, listener);
		}
	}

	@Override
	public void clearMemory() {
	}

	@Override
	public void clearDiskCache() {
	}

	@Override
	public void load2(String url, ImageOptions options, ImageLoadListener listener) {
		doLoad(url, options, null, listener);
	}

	@Override
	public void display(String url, ImageOptions options, ImageView imageView, ImageLoadListener listener) {
		doLoad(url, options, imageView, listener);
	}
}
