/*
 * Carries one request's settings, built through Builder and read by GlideImageLoader when it
 * translates them into Glide RequestOptions. Defaults are memory cache on, RESULT disk strategy,
 * NORMAL priority, RGB_565, animation on, no resource ids and no size. There are no setters, but
 * both arrays keep the builder's references, so a caller who changes those arrays after build also
 * changes these options.
 */
package com.calneno.common.framework.imageload;

/**
 * 加载配置
 *
 */
public class ImageOptions {
	/**
	 * 磁盘缓存策略
	 */
	public enum DiskCacheStrategy {
		/**
		 * 什么也不缓存
		 */
		NONE,
		/**
		 * 结果
		 * 即：可能经过了变换{@link ImageOptions#transformations}之后的结果。
		 */
		RESULT,
		/**
		 * 原始资源，原始的未经变换的图片。
		 */
		SOURCE,
		/**
		 * 原始和结果都缓存
		 */
		ALL
	}

	/**
	 * 优先级
	 */
	public enum Priority {
		/**
		 * 高
		 */
		HIGH,
		/**
		 * 正常
		 */
		NORMAL,
		/**
		 * 低
		 */
		LOW
	}

	/**
	 * Bitmap.Config.
	 */
	public enum BitmapConfig {
		RGB_565, ARGB_8888
	}

	/**
	 * 内存缓存
	 */
	private boolean memoryCache = true;
	/**
	 * 缓存策略
	 */
	private DiskCacheStrategy diskCacheStrategy = DiskCacheStrategy.RESULT;
	/**
	 * This flag separates an explicit strategy from the RESULT default. When it is false,
	 * GlideImageLoader ignores diskCacheStrategy and picks DATA for a load without a view and
	 * RESOURCE for a display.
	 */
	private boolean diskCacheStrategySet;

	/**
	 * 优先级
	 */
	private Priority priority = Priority.NORMAL;

	/**
	 * Bitmap.Config
	 */
	private BitmapConfig bitmapConfig = BitmapConfig.RGB_565;

	/**
	 * 是否显示动画
	 */
	private boolean animate = true;
	/**
	 * Builder keeps this flag opposite to animate; the loader reads only isAnimate to choose its
	 * bitmap or drawable path.
	 */
	private boolean noAnimate;
	/**
	 * 占位符
	 */
	private int placeholderResId = -1;

	/**
	 * 错误加载
	 */
	private int errorResId = -1;

	/**
	 * 备用
	 */
	private int fallbackResId = -1;

	/**
	 * Both are 0 unless set. The loader overrides the size only when both are positive, so width
	 * 200 with height 0 leaves Glide to size from its target.
	 */
	private final int width;
	private final int height;

	/**
	 * May be null. The loader copies only the entries that are Glide Transformation instances.
	 */
	private final Object[] transformations;

	/**
	 * Despite the name, the loader scans this array for BitmapTransitionOptions on the bitmap path
	 * or DrawableTransitionOptions on the drawable path.
	 */
	private final Object[] bitmapTransformations;

	public boolean isMemoryCache() {
		return memoryCache;
	}

	public DiskCacheStrategy getDiskCacheStrategy() {
		return diskCacheStrategy;
	}

	public boolean isAnimate() {
		return animate;
	}

	public int getErrorResId() {
		return errorResId;
	}

	public int getFallbackResId() {
		return fallbackResId;
	}

	public Priority getPriority() {
		return priority;
	}

	public BitmapConfig getBitmapConfig() {
		return bitmapConfig;
	}

	public int getPlaceholderResId() {
		return placeholderResId;
	}

	public Object[] getTransformations() {
		return transformations;
	}

	public Object[] getBitmapTransformations() {
		return bitmapTransformations;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean isDiskCacheStrategySet() {
		return diskCacheStrategySet;
	}

	public boolean isNoAnimate() {
		return noAnimate;
	}

	/**
	 * Copies the builder's current values, so setter calls made on the builder afterwards do not
	 * reach this instance; the arrays are the exception, since only their references are copied.
	 */
	private ImageOptions(Builder builder) {
		this.width = builder.width;
		this.height = builder.height;
		this.memoryCache = builder.memoryCache;
		this.diskCacheStrategy = builder.diskCacheStrategy;
		this.diskCacheStrategySet = builder.diskCacheStrategySet;
		this.priority = builder.priority;
		this.bitmapConfig = builder.bitmapConfig;
		this.animate = builder.animate;
		this.noAnimate = builder.noAnimate;
		this.placeholderResId = builder.placeholderResId;
		this.errorResId = builder.errorResId;
		this.fallbackResId = builder.fallbackResId;
		this.transformations = builder.transformations;
		this.bitmapTransformations = builder.bitmapTransformations;
	}

	/**
	 * Mutable and reusable. Each setter returns this for chaining, and each build call snapshots
	 * the current state into a new ImageOptions.
	 */
	public static final class Builder {
		private int width;
		private int height;
		/**
		 * 内存缓存
		 */
		private boolean memoryCache = true;
		/**
		 * 缓存策略
		 */
		private DiskCacheStrategy diskCacheStrategy = DiskCacheStrategy.RESULT;
		private boolean diskCacheStrategySet;

		/**
		 * 优先级
		 */
		private Priority priority = Priority.NORMAL;

		/**
		 * Bitmap.Config
		 */
		private BitmapConfig bitmapConfig = BitmapConfig.RGB_565;

		/**
		 * 是否显示动画
		 */
		private boolean animate = true;
		private boolean noAnimate;
		/**
		 * 占位符
		 */
		private int placeholderResId = -1;

		/**
		 * 错误加载
		 */
		private int errorResId = -1;

		/**
		 * 备用占位
		 */
		private int fallbackResId = -1;

		/**
		 * 变换
		 */
		private Object[] transformations;
		/**
		 * Bitmap变化
		 */
		private Object[] bitmapTransformations;

		public Builder() {

		}

		public Builder memoryCache(boolean val) {
			this.memoryCache = val;
			return this;
		}

		public Builder diskCacheStrategy(DiskCacheStrategy val) {
			this.diskCacheStrategy = val;
			// The flag is set even when val is RESULT, so an explicit RESULT turns off the
			// loader's view-dependent choice, unlike the identical default.
			this.diskCacheStrategySet = true;
			return this;
		}

		public Builder animate(boolean val) {
			this.animate = val;
			// Keeping the two flags opposite means the last call wins:
			// animate(true).noAnimate(true) leaves animate false.
			this.noAnimate = !val;
			return this;
		}

		public Builder noAnimate(boolean val) {
			this.noAnimate = val;
			// Mirror of animate; noAnimate(false) turns animation back on.
			this.animate = !val;
			return this;
		}

		public Builder fallbackResId(int val) {
			this.fallbackResId = val;
			return this;
		}

		public Builder placeholderResId(int val) {
			this.placeholderResId = val;
			return this;
		}

		public Builder errorResId(int val) {
			this.errorResId = val;
			return this;
		}

		public Builder priority(Priority val) {
			this.priority = val;
			return this;
		}

		public Builder bitmapConfig(BitmapConfig val) {
			this.bitmapConfig = val;
			return this;
		}

		public Builder transformations(Object[] val) {
			this.transformations = val;
			return this;
		}

		public Builder bitmapTransformations(Object[] val) {
			this.bitmapTransformations = val;
			return this;
		}

		public Builder width(int val) {
			this.width = val;
			return this;
		}

		public Builder height(int val) {
			this.height = val;
			return this;
		}

		public ImageOptions build() {
			return new ImageOptions(this);
		}
	}
}
