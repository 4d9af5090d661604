/*
 * Shows the intended call pattern: each method takes the shared loader from ImageLoaderHolder and
 * calls load3 with a preset from ImageOptionsFactory. Because load3 passes no view and no
 * listener, the loader draws on the application context and a viewless target. Every preset sets a
 * disk strategy explicitly, so the loader's view-based default strategy never applies here.
 */
package com.calneno.common.framework.imageload;

import com.calneno.common.R;

/**
 * 图片加载相关说明：
 * 1、在{@link ImageOptionsFactory}中创建所需的{@link ImageOptions}。
 * 2、调用{@link com.calneno.common.framework.imageload.AbstractImageLoader#load3(String, ImageOptions)}
 * 或者{@link com.calneno.common.framework.imageload.AbstractImageLoader#display(String, ImageOptions, ImageView)}等方法。
 *
 *
 */
final class ImageLoadDemo {
	/**
	 * 所有缓存、无动画。
	 */
	public static void loadAllCacheNoAnimate() {
		ImageLoaderHolder.getLoader().load3(testUrl, ImageOptionsFactory.allCacheNoAnimate(placeholderResId));
	}

	/**
	 * 所有缓存、有动画。
	 */
	public static void loadAllCacheAnimate() {
		ImageLoaderHolder.getLoader().load3(testUrl, ImageOptionsFactory.allCacheAnimate(placeholderResId));
	}

	/**
	 * 磁盘缓存原始图片、无动画。
	 */
	public static void loadSourceCacheNoAnimate() {
		ImageLoaderHolder.getLoader().load3(testUrl, ImageOptionsFactory.sourceCacheNoAnimate(placeholderResId));
	}

	/**
	 * 磁盘缓存原始图片、有动画。
	 */
	public static void loadSourceCacheAnimate() {
		ImageLoaderHolder.getLoader().load3(testUrl, ImageOptionsFactory.sourceCacheAnimate(placeholderResId));
	}

	/**
	 * 磁盘缓存结果图片、有动画。
	 * 例如：加载的图是圆形的，那么就请实现{@link com.bumptech.glide.load.Transformation}或者{@link com.bumptech.glide.load.resource.bitmap.BitmapTransformation}的变化。
	 */
	public static void loadResultWithTransform() {
		// The preset carries one ImageTransform built with its no-argument constructor, which
		// GlideImageLoader wraps in a MultiTransformation together with any other Transformation
		// entries.
		ImageLoaderHolder.getLoader().load3(testUrl, ImageOptionsFactory.resultWithCircleCrop(placeholderResId));
	}

	/**
	 * 磁盘缓存结果图片、无动画。
	 */
	public static void loadResultCacheNoAnimate() {
		ImageLoaderHolder.getLoader().load3(testUrl, ImageOptionsFactory.resultCacheNoAnimate(placeholderResId));
	}

	/**
	 * 磁盘缓存结果图片、有动画。
	 */
	public static void loadResultCacheAnimate() {
		ImageLoaderHolder.getLoader().load3(testUrl, ImageOptionsFactory.resultCacheAnimate(placeholderResId));
	}

	/**
	 * 磁盘缓存结果图片、有动画。
	 */
	public static void loadResultWithBlur() {
		// 10.0F is handed unchanged to the BlurTransform constructor inside resultWithBlur.
		ImageLoaderHolder.getLoader().load3(testUrl, ImageOptionsFactory.resultWithBlur(placeholderResId, 10.0F));
	}

	/**
	 * A fixed non-empty string, so it passes doLoad's empty-url check and reaches Glide as the
	 * load target.
	 */
	private static final String testUrl = "url";
	/**
	 * Used as the placeholder, error and fallback image at once; the loader applies each only when
	 * the id is greater than zero.
	 */
	private static final int placeholderResId = R.drawable.icon_back;
}
