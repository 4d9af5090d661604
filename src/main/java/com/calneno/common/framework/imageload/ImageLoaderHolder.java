/*
 * Lazily creates one process-wide holder whose loader is a GlideImageLoader, built on the first
 * getLoader call; every later call returns that same loader.
 */
package com.calneno.common.framework.imageload;

import com.calneno.common.framework.imageload.glide.GlideImageLoader;

public class ImageLoaderHolder {

	private final AbstractImageLoader loader;

	/**
	 * volatile lets the double-checked locking in getSingleton publish a fully constructed holder
	 * to threads that skip the synchronized block.
	 */
	private static volatile ImageLoaderHolder singleton;

	private AbstractImageLoader createLoader() {
		return new GlideImageLoader();
	}

	private ImageLoaderHolder() {
		loader = createLoader();
	}

	public static AbstractImageLoader getLoader() {
		return getSingleton().getLoaderInstance();
	}

	private AbstractImageLoader getLoaderInstance() {
		return loader;
	}

	private static ImageLoaderHolder getSingleton() {
		if (singleton == null) {
			synchronized (ImageLoaderHolder.class) {
				if (singleton == null) {
					singleton = new ImageLoaderHolder();
				}
			}
		}
		return singleton;
	}
}
