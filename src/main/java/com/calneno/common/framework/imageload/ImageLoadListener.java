/*
 * Callbacks a caller hands to load2 or display; each one receives the request's url and options,
 * along with the bitmap on success or the exception on failure.
 */
package com.calneno.common.framework.imageload;

import android.graphics.Bitmap;

/**
 * 加载监听〈ImageLoadListener〉
 *
 */
public interface ImageLoadListener {
	void onStart(String url, ImageOptions options);

	void onCancel(String url, ImageOptions options);

	void onSuccess(String url, ImageOptions options, Bitmap bitmap);

	void onFailure(String url, ImageOptions options, Exception e);
}
