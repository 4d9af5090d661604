/*
 * Supplies the shorter ImageLoader overloads by forwarding to the full versions with a null
 * listener, and makes release run clearMemory and then clearDiskCache.
 */
package com.calneno.common.framework.imageload;

import android.widget.ImageView;

public abstract class AbstractImageLoader implements ImageLoader {
	@Override
	public void load3(String url, ImageOptions options) {
		load2(url, options, null);
	}

	@Override
	public void display(String url, ImageOptions options, ImageView imageView) {
		display(url, options, imageView, null);
	}

	@Override
	public void release() {
		clearMemory();
		clearDiskCache();
	}
}
