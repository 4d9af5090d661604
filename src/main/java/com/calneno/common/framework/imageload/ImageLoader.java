package com.calneno.common.framework.imageload;

import android.widget.ImageView;

/**
 * 图片加载器
 * 使用提前配置好的{@link ImageOptions}为入参。
 *
 */
public interface ImageLoader {
	/**
	 * 加载
	 *
	 * @param url     url
	 * @param options 图片配置
	 */
	void load3(String url, ImageOptions options);

	/**
	 * 加载
	 *
	 * @param url      url
	 * @param options  图片配置
	 * @param listener 加载监听
	 */
	void load2(String url, ImageOptions options, ImageLoadListener listener);

	/**
	 * 展示
	 *
	 * @param url       url
	 * @param options   图片配置
	 * @param imageView 展示的控件
	 */
	void display(String url, ImageOptions options, ImageView imageView);

	/**
	 * 展示
	 *
	 * @param url       url
	 * @param options   图片配置
	 * @param imageView 展示的控件
	 * @param listener  展示监听
	 */
	void display(String url, ImageOptions options, ImageView imageView, ImageLoadListener listener);

	/**
	 * 清除内存缓存
	 */
	void clearMemory();

	/**
	 * 清除磁盘缓存
	 */
	void clearDiskCache();

	/**
	 * 清除所有缓存
	 */
	void release();
}
