/*
 * Ready-made ImageOptions presets. Every preset keeps the memory cache on, prefers RGB_565, sets a
 * disk strategy explicitly and uses the single placeholderResId for the placeholder, error and
 * fallback images. Presets differ only in disk strategy, animation and the transformation they
 * attach; animated presets send the loader down its bitmap path and unanimated ones down its
 * drawable path. Passing an id of 0 or less disables all three images, because the loader ignores
 * non-positive ids.
 */
package com.calneno.common.framework.imageload;

import androidx.annotation.NonNull;

import com.calneno.common.framework.imageload.glide.transform.BlurTransform;
import com.calneno.common.framework.imageload.glide.transform.ImageTransform;

/**
 * 加载配置工厂。
 *
 */
public final class ImageOptionsFactory {
	/**
	 * 所有缓存、无动画。
	 * *
	 *
	 * @param placeholderResId 占位图
	 */
	public static ImageOptions allCacheNoAnimate(int placeholderResId) {
		// ALL maps to Glide's DiskCacheStrategy.ALL, which caches both the fetched data and the
		// decoded result.
		return new ImageOptions.Builder()
			.memoryCache(true)
			.diskCacheStrategy(ImageOptions.DiskCacheStrategy.ALL)
			.bitmapConfig(ImageOptions.BitmapConfig.RGB_565)
			.noAnimate(true)
			.placeholderResId(placeholderResId)
			.errorResId(placeholderResId)
			.fallbackResId(placeholderResId)
			.build();
	}

	/**
	 * 所有缓存、有动画。
	 *
	 * @param placeholderResId 占位图
	 */
	public static ImageOptions allCacheAnimate(int placeholderResId) {
		return new ImageOptions.Builder()
			.memoryCache(true)
			.diskCacheStrategy(ImageOptions.DiskCacheStrategy.ALL)
			.bitmapConfig(ImageOptions.BitmapConfig.RGB_565)
			.animate(true)
			.placeholderResId(placeholderResId)
			.errorResId(placeholderResId)
			.fallbackResId(placeholderResId)
			.build();
	}

	/**
	 * 磁盘缓存原始图片、无动画。
	 * *
	 *
	 * @param placeholderResId 占位图
	 */
	public static ImageOptions sourceCacheNoAnimate(int placeholderResId) {
		// SOURCE maps to Glide's DATA, which caches the fetched bytes before decoding, so a later
		// request with different transformations can reuse them.
		return new ImageOptions.Builder()
			.memoryCache(true)
			.diskCacheStrategy(ImageOptions.DiskCacheStrategy.SOURCE)
			.bitmapConfig(ImageOptions.BitmapConfig.RGB_565)
			.noAnimate(true)
			.placeholderResId(placeholderResId)
			.errorResId(placeholderResId)
			.fallbackResId(placeholderResId)
			.build();
	}

	/**
	 * 磁盘缓存原始图片、有动画。
	 * *
	 *
	 * @param placeholderResId 占位图
	 */
	public static ImageOptions sourceCacheAnimate(int placeholderResId) {
		return new ImageOptions.Builder()
			.memoryCache(true)
			.diskCacheStrategy(ImageOptions.DiskCacheStrategy.SOURCE)
			.bitmapConfig(ImageOptions.BitmapConfig.RGB_565)
			.animate(true)
			.placeholderResId(placeholderResId)
			.errorResId(placeholderResId)
			.fallbackResId(placeholderResId)
			.build();
	}

	/**
	 * 磁盘缓存结果图片、有动画。
	 * *
	 *
	 * @param placeholderResId 占位图
	 * @param key              key，唯一
	 */
	public static ImageOptions resultWithTransform(int placeholderResId, @NonNull String key, float radiusInPx) {
		// key and radiusInPx are passed unchanged to ImageTransform's two-argument constructor.
		// RESULT maps to Glide's RESOURCE, so the transformed image is what lands on disk.
		return new ImageOptions.Builder()
			.memoryCache(true)
			.diskCacheStrategy(ImageOptions.DiskCacheStrategy.RESULT)
			.bitmapConfig(ImageOptions.BitmapConfig.RGB_565)
			.animate(true)
			.placeholderResId(placeholderResId)
			.errorResId(placeholderResId)
			.fallbackResId(placeholderResId)
			.transformations(new Object[]{new ImageTransform(key, radiusInPx)})
			.build();
	}

	/**
	 * 磁盘缓存结果图片、有动画。
	 * *
	 *
	 * @param placeholderResId 占位图
	 */
	public static ImageOptions resultWithCircleCrop(int placeholderResId) {
		// Same as resultWithTransform except that the ImageTransform comes from its no-argument
		// constructor.
		return new ImageOptions.Builder()
			.memoryCache(true)
			.diskCacheStrategy(ImageOptions.DiskCacheStrategy.RESULT)
			.bitmapConfig(ImageOptions.BitmapConfig.RGB_565)
			.animate(true)
			.placeholderResId(placeholderResId)
			.errorResId(placeholderResId)
			.fallbackResId(placeholderResId)
			.transformations(new Object[]{new ImageTransform()})
			.build();
	}

	/**
	 * 磁盘缓存结果图片、无动画。
	 * *
	 *
	 * @param placeholderResId 占位图
	 */
	public static ImageOptions resultCacheNoAnimate(int placeholderResId) {
		// noAnimate(true) makes isAnimate false, so the loader takes its Drawable request path.
		return new ImageOptions.Builder()
			.memoryCache(true)
			.diskCacheStrategy(ImageOptions.DiskCacheStrategy.RESULT)
			.bitmapConfig(ImageOptions.BitmapConfig.RGB_565)
			.noAnimate(true)
			.placeholderResId(placeholderResId)
			.errorResId(placeholderResId)
			.fallbackResId(placeholderResId)
			.build();
	}

	/**
	 * 磁盘缓存结果图片、有动画。
	 * *
	 *
	 * @param placeholderResId 占位图
	 */
	public static ImageOptions resultCacheAnimate(int placeholderResId) {
		// Same as resultCacheNoAnimate except that animation is on, which sends the loader through
		// its Bitmap request path.
		return new ImageOptions.Builder()
			.memoryCache(true)
			.diskCacheStrategy(ImageOptions.DiskCacheStrategy.RESULT)
			.bitmapConfig(ImageOptions.BitmapConfig.RGB_565)
			.animate(true)
			.placeholderResId(placeholderResId)
			.errorResId(placeholderResId)
			.fallbackResId(placeholderResId)
			.build();
	}

	/**
	 * 磁盘缓存结果图片、有动画。
	 * *
	 * @param placeholderResId 占位图
	 * @param radius           度
	 */
	public static ImageOptions resultWithBlur(int placeholderResId, float radius) {
		// radius goes unchanged to BlurTransform; as a RESULT preset, the blurred output is what
		// gets cached on disk.
		return new ImageOptions.Builder()
			.memoryCache(true)
			.diskCacheStrategy(ImageOptions.DiskCacheStrategy.RESULT)
			.bitmapConfig(ImageOptions.BitmapConfig.RGB_565)
			.animate(true)
			.placeholderResId(placeholderResId)
			.errorResId(placeholderResId)
			.fallbackResId(placeholderResId)
			.transformations(new Object[]{new BlurTransform(radius)})
			.build();
	}
}
