/*
 * Extends Glide's RequestManager so every builder it creates is an ImageRequestBuilder and every
 * option set it stores is an ImageRequestOptions. as(Class) creates the builder, and the asX,
 * download and load overrides only narrow the return type of the superclass methods, which reach
 * as(). setRequestOptions wraps plain RequestOptions in ImageRequestOptions before storing them.
 * The remaining overrides keep ImageRequestManager as the return type for chained calls.
 */
package com.calneno.common.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * Glide 请求管理器。
 * <p>
 * 让 {@code as(...)} / {@code load(...)} 系列构建出来的 builder 都是
 * {@link ImageRequestBuilder}，并把请求选项统一转换成 {@link ImageRequestOptions}。
 */
public class ImageRequestManager extends RequestManager {
    public ImageRequestManager(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        // The superclass constructor stores the manager's default options, so the
        // setRequestOptions override below already runs during this call.
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * 内部把传入的 {@link RequestOptions} 收敛成 {@link ImageRequestOptions}。
     *
     * @param requestOptions 调用方原始 options；可能是 plain {@link RequestOptions}，也可能已经是 {@link ImageRequestOptions}
     */
    @Override
    protected void setRequestOptions(@NonNull RequestOptions requestOptions) {
        // Options that are already ImageRequestOptions are passed straight through, so they are
        // not wrapped a second time.
        if (requestOptions instanceof ImageRequestOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            //使用自定义的ImageRequestOptions,把库里的一些请求选项转进来
            super.setRequestOptions(new ImageRequestOptions().apply(requestOptions));
        }
    }

    @NonNull
    @Override
    public ImageRequestManager addDefaultRequestListener(RequestListener<Object> requestListener) {
        // Only narrows the return type so chained calls keep the ImageRequestManager type.
        return (ImageRequestManager) super.addDefaultRequestListener(requestListener);
    }

    @NonNull
    @Override
    public synchronized ImageRequestManager applyDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
        // Kept synchronized like the superclass method, because default options can be changed
        // from more than one thread.
        return (ImageRequestManager) super.applyDefaultRequestOptions(requestOptions);
    }

    /**
     * 返回本 manager 自定义的 {@link ImageRequestBuilder}。
     */
    @CheckResult
    @NonNull
    @Override
    public <ResourceType> ImageRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // The glide and context fields come from RequestManager, and passing this lets each
        // builder track its requests through this manager.
        return new ImageRequestBuilder<>(glide, this, resourceClass, context);
    }

    // 下面一组 override 全部收敛到 <code>as(Class)</code>，通过它确保 builder 走到 ImageRequestBuilder

    @CheckResult
    @NonNull
    @Override
    public ImageRequestBuilder<Bitmap> asBitmap() {
        // This cast only works because as(Class) above returns an ImageRequestBuilder.
        return (ImageRequestBuilder<Bitmap>) super.asBitmap();
    }

    @CheckResult
    @NonNull
    @Override
    public ImageRequestBuilder<Drawable> asDrawable() {
        return (ImageRequestBuilder<Drawable>) super.asDrawable();
    }

    @CheckResult
    @NonNull
    @Override
    public ImageRequestBuilder<File> asFile() {
        return (ImageRequestBuilder<File>) super.asFile();
    }

    @CheckResult
    @NonNull
    @Override
    public ImageRequestBuilder<GifDrawable> asGif() {
        return (ImageRequestBuilder<GifDrawable>) super.asGif();
    }

    @CheckResult
    @NonNull
    @Override
    public ImageRequestBuilder<File> download(@Nullable Object model) {
        // Builds a File request for the given model, and the result is the same
        // ImageRequestBuilder type.
        return (ImageRequestBuilder<File>) super.download(model);
    }

    @CheckResult
    @NonNull
    @Override
    public ImageRequestBuilder<File> downloadOnly() {
        return (ImageRequestBuilder<File>) super.downloadOnly();
    }

    @CheckResult
    @NonNull
    @Override
    public ImageRequestBuilder<Drawable> load(@Nullable Bitmap bitmap) {
        return (ImageRequestBuilder<Drawable>) super.load(bitmap);
    }

    @CheckResult
    @NonNull
    @Override
    public ImageRequestBuilder<Drawable> load(@Nullable Drawable drawable) {
        return (ImageRequestBuilder<Drawable>) super.load(drawable);
    }

    @CheckResult
    @NonNull
    @Override
    public ImageRequestBuilder<Drawable> load(@Nullable Uri uri) {
        return (ImageRequestBuilder<Drawable>) super.load(uri);
    }

    @CheckResult
    @NonNull
    @Override
    public ImageRequestBuilder<Drawable> load(@Nullable File file) {
        return (ImageRequestBuilder<Drawable>) super.load(file);
    }

    @CheckResult
    @NonNull
    @Override
    public ImageRequestBuilder<Drawable> load(@DrawableRes @Nullable @RawRes Integer resourceId) {
        return (ImageRequestBuilder<Drawable>) super.load(resourceId);
    }

    @CheckResult
    @NonNull
    @Override
    public ImageRequestBuilder<Drawable> load(@Nullable Object model) {
        // Any model type goes through asDrawable, so the cast holds for the same reason as the
        // typed load overloads.
        return (ImageRequestBuilder<Drawable>) super.load(model);
    }

    @CheckResult
    @NonNull
    @Override
    public ImageRequestBuilder<Drawable> load(@Nullable String string) {
        return (ImageRequestBuilder<Drawable>) super.load(string);
    }

    @Deprecated
    @CheckResult
    @Override
    public ImageRequestBuilder<Drawable> load(@Nullable URL url) {
        // The URL overload is deprecated in Glide, so it keeps that annotation. Only the return
        // type changes.
        return (ImageRequestBuilder<Drawable>) super.load(url);
    }

    @CheckResult
    @NonNull
    @Override
    public ImageRequestBuilder<Drawable> load(@Nullable byte[] model) {
        return (ImageRequestBuilder<Drawable>) super.load(model);
    }

    @NonNull
    @Override
    public synchronized ImageRequestManager setDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
        // Replaces the manager's default options rather than merging them, and the options pass
        // through the setRequestOptions override above.
        return (ImageRequestManager) super.setDefaultRequestOptions(requestOptions);
    }
}
