/*
 * Builds Glide image requests from an ImageView, a Context, a platform Fragment or an androidx
 * Fragment, and shares no state between calls. The ImageView helpers first create a
 * GradientDrawable background whose corners match the image's rounding. They then pass through
 * loadIntoView, buildImageRequest, loadResized and buildContextRequest, so one image gets a
 * CenterCrop and a corner transform before it is put into the view. loadWithListener runs in two
 * passes: the first load only measures the image, and a posted second request, sized by that
 * measurement and the scale, fills the same target. The remaining helpers return the
 * RequestBuilder so callers can go on configuring it.
 */
package com.calneno.common.util.image;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.calneno.common.framework.imageload.glide.transform.ImageTransform;
import com.calneno.common.util.ContextUtils;
import com.calneno.common.util.DensityUtils;
import com.calneno.common.util.AppContextHolder;

import java.util.ArrayList;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

/**
 * Glide 图片加载工具：圆角背景 Drawable、圆角变换，以及按 ImageView / Context / Fragment 构建请求。
 *
 * 所有 {@code load*} / {@code build*} 都返回 {@link RequestBuilder}，调用方可以继续链式配置。
 */
public class ImageLoader {

    //======== ImageView 版圆角加载 ========

    /**
     * 先用默认占位色设置与圆角一致的背景，再加载图片。
     */
    public static void loadRounded(ImageView imageView, Object uri, int roundingRadius
            , RoundedCornersTransformation.CornerType cornerType) {
        // The background and the later corner transform both use roundingRadius and cornerType, so
        // the placeholder colour shows the same outline as the loaded image.
        loadRoundedWithColor(imageView, uri, roundingRadius, cornerType, defaultPlaceholderColor());
    }

    public static void loadRoundedWithColor(ImageView imageView, Object uri, int roundingRadius
            , RoundedCornersTransformation.CornerType cornerType, @ColorInt int color) {
        // The colour becomes a rounded drawable here, so the view's background matches the corner
        // shape the image will be cropped to.
        loadRoundedWithBackground(imageView, uri, roundingRadius, cornerType
                , createRoundedDrawable(color, roundingRadius, cornerType));
    }

    public static void loadRoundedWithBackground(ImageView imageView, Object uri, int roundingRadius
            , RoundedCornersTransformation.CornerType cornerType, Drawable background) {
        // Passing placeholderId 0 means buildImageRequest leaves the view's scale type unchanged,
        // and the request sets placeholder(0).
        loadIntoView(imageView, uri, roundingRadius, cornerType, 0, background);
    }

    public static void loadRoundedWithPlaceholder(ImageView imageView, Object uri, int roundingRadius
            , RoundedCornersTransformation.CornerType cornerType, @DrawableRes int placeholderId) {
        // A null background makes buildImageRequest skip setBackground, so the view keeps whatever
        // background it already has.
        loadIntoView(imageView, uri, roundingRadius, cornerType, placeholderId, null);
    }

    public static void loadRoundedWithPlaceholderColor(ImageView imageView, Object uri, int roundingRadius
            , RoundedCornersTransformation.CornerType cornerType, @DrawableRes int placeholderId, @ColorInt int color) {
        // Sets both a placeholder resource, which also switches the view to CENTER_INSIDE, and a
        // rounded colour background behind it.
        loadIntoView(imageView, uri, roundingRadius, cornerType, placeholderId
                , createRoundedDrawable(color, roundingRadius, cornerType));
    }

    public static void loadIntoView(ImageView imageView, Object uri, int roundingRadius
            , RoundedCornersTransformation.CornerType cornerType, @DrawableRes int placeholderId
            , Drawable background) {
        // The whole chain of corner transform, placeholder and lifecycle choice is built in
        // buildImageRequest, and into(imageView) starts the load and binds it to this view.
        buildImageRequest(imageView, uri, roundingRadius, cornerType, placeholderId, background)
                .into(imageView);
    }

    //======== 圆角背景 Drawable ========

    public static Drawable createRoundedDrawable(@ColorInt int color, int radius, RoundedCornersTransformation.CornerType cornerType) {
        // Gives a filled rectangle whose corners follow the same CornerType as the image
        // transform. A radius of 0 or less returns it with square corners, and a null cornerType
        // rounds all four corners, the same as ALL.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        // This check comes before the cornerType check, so a null or any other cornerType still
        // gives square corners when the radius is not positive.
        if (radius <= 0) return drawable;
        if (cornerType == null) {
            // A null cornerType is treated like ALL, which matches loadResized, where a null type
            // selects Glide's uniform RoundedCorners.
            drawable.setCornerRadius(radius);
            return drawable;
        }
        // 多角圆角由 GradientDrawable.setCornerRadii 8 元素数组描述 (左上 → 顺时针)
        float r = (float) radius;
        float z = 0f;
        switch (cornerType) {
            case ALL:
                drawable.setCornerRadius(r); break;
            case TOP_LEFT:
                drawable.setCornerRadii(new float[]{r,r,z,z,z,z,z,z}); break;
            case TOP_RIGHT:
                drawable.setCornerRadii(new float[]{z,z,r,r,z,z,z,z}); break;
            case BOTTOM_LEFT:
                drawable.setCornerRadii(new float[]{z,z,z,z,z,z,r,r}); break;
            case BOTTOM_RIGHT:
                drawable.setCornerRadii(new float[]{z,z,z,z,r,r,z,z}); break;
            case TOP:
                drawable.setCornerRadii(new float[]{r,r,r,r,z,z,z,z}); break;
            case BOTTOM:
                drawable.setCornerRadii(new float[]{z,z,z,z,r,r,r,r}); break;
            case LEFT:
                drawable.setCornerRadii(new float[]{r,r,z,z,z,z,r,r}); break;
            case RIGHT:
                drawable.setCornerRadii(new float[]{z,z,r,r,r,r,z,z}); break;
            // The OTHER_* types round every corner except the one named. OTHER_TOP_LEFT with
            // radius 8 gives {0,0,8,8,8,8,8,8}.
            case OTHER_TOP_LEFT:
                drawable.setCornerRadii(new float[]{z,z,r,r,r,r,r,r}); break;
            case OTHER_TOP_RIGHT:
                drawable.setCornerRadii(new float[]{r,r,z,z,r,r,r,r}); break;
            case OTHER_BOTTOM_RIGHT:
                drawable.setCornerRadii(new float[]{r,r,r,r,z,z,r,r}); break;
            case OTHER_BOTTOM_LEFT:
                drawable.setCornerRadii(new float[]{r,r,r,r,r,r,z,z}); break;
            // The DIAGONAL_* types round two opposite corners. FROM_TOP_LEFT rounds top-left and
            // bottom-right, and FROM_TOP_RIGHT rounds top-right and bottom-left.
            case DIAGONAL_FROM_TOP_LEFT:
                drawable.setCornerRadii(new float[]{r,r,z,z,r,r,z,z}); break;
            case DIAGONAL_FROM_TOP_RIGHT:
                drawable.setCornerRadii(new float[]{z,z,r,r,z,z,r,r}); break;
        }
        return drawable;
    }

    /** 用默认占位色生成圆角背景 */
    public static Drawable createDefaultRoundedDrawable(int radius, RoundedCornersTransformation.CornerType cornerType) {
        // Uses the same colour as loadRounded, so backgrounds built here look like the ones the
        // ImageView helpers make.
        return createRoundedDrawable(defaultPlaceholderColor(), radius, cornerType);
    }

    @ColorInt
    public static int defaultPlaceholderColor() {
        // This one ARGB value is shared by every default background in this class, so changing it
        // here changes all of them.
        return 0xFFF7FAFE;
    }

    //======== Fragment 版加载 ========

    public static RequestBuilder<Drawable> loadFragment(Fragment fragment, Object uri) {
        // isAnimator true keeps Glide's default transition, and placeholderId 0 asks for no
        // placeholder.
        return buildFragmentRequest(fragment, uri, 0, true);
    }

    public static RequestBuilder<Drawable> loadFragmentWithPlaceholder(Fragment fragment, Object uri
            , int placeholderId) {
        return buildFragmentRequest(fragment, uri, placeholderId, true);
    }

    public static RequestBuilder<Drawable> buildFragmentRequest(Fragment fragment, Object uri
            , int placeholderId, boolean isAnimator) {
        // The options object is new and is changed in place, so calling dontAnimate without using
        // its return value still affects what apply receives.
        BaseRequestOptions options = new RequestOptions()
                .placeholder(placeholderId);
        if (!isAnimator) options.dontAnimate();
        // Glide.with(fragment) ties the request to the fragment's lifecycle, so it pauses and is
        // cleared along with that fragment.
        return Glide.with(fragment)
                .load(uri)
                .apply(options);
    }

    public static RequestBuilder<Drawable> loadFragmentWithOptions(Fragment fragment, Object uri
            , RequestOptions options) {
        return Glide.with(fragment)
                .load(uri)
                .apply(options);
    }

    public static RequestBuilder<Drawable> loadFragmentWithTransforms(Fragment fragment, Object uri
            , Transformation<Bitmap>... transforms) {
        // One transform is applied directly. Any other count, including zero, is wrapped in a
        // MultiTransformation that runs the transforms in array order.
        if (transforms.length == 1) {
            return Glide.with(fragment)
                    .load(uri)
                    .apply(RequestOptions.bitmapTransform(transforms[0]));
        }
        MultiTransformation<Bitmap> transformation = new MultiTransformation<>(transforms);
        return Glide.with(fragment)
                .load(uri)
                .apply(RequestOptions.bitmapTransform(transformation));
    }

    //======== Context 版加载 ========

    public static RequestBuilder<Drawable> loadContext(Context context, Object uri) {
        return buildContextRequest(context, uri, 0, true);
    }

    /**
     * 监听版加载：首次加载完成后，按得到的原图尺寸和 {@code scale} 重新请求一次（见 {@link #loadScaledWithListener}），
     * 并把 Drawable 回给 {@code imageLoadListener}。
     *
     * @param scale 传给 {@link #loadScaledWithListener} 的缩放基准
     */
    public static RequestBuilder<Drawable> loadWithListener(Context context, Object uri, float scale
            , ImageLoadListener imageLoadListener) {
        // The first pass uses loadContext with no placeholder and animation left on. Its result is
        // used only to measure the image and is not shown.
        return loadContext(context, uri)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (imageLoadListener != null) {
                            imageLoadListener.onLoadFailed(model, e);
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model,
                                     Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // The second request is posted because Glide does not allow starting a
                        // load into a target from inside its own listener callback. new Handler()
                        // uses the looper of the thread running this callback.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                // 避免对已结束或已销毁的 Activity 发起新请求
                                if (context instanceof Activity
                                        && (((Activity) context).isFinishing()
                                        || ((Activity) context).isDestroyed())) {
                                    return;
                                }
                                RequestBuilder<Drawable> request;
                                // 按本次得到的原图尺寸和 scale 重新请求
                                request = loadScaledWithListener(context, model
                                        , resource.getIntrinsicWidth()
                                        , resource.getIntrinsicHeight()
                                        , scale, null);
                                // Loading into the same target replaces the first request, so the
                                // view ends up showing the resized second result.
                                request.into(target); // 加载到原来的 target
                                if (imageLoadListener != null) {
                                    // The listener gets the first-pass drawable, not the resized
                                    // one that the target is about to receive.
                                    imageLoadListener.onResourceReady(model, resource);
                                }
                            }
                        });
                        // 返回 true：本次结果不交给 Glide 设置到 target，由上面的二次请求负责。
                        return true;
                    }
                });
    }

    @Nullable
    public static RequestBuilder<Drawable> loadContextWithPlaceholder(Context context, Object uri
            , int placeholderId) {
        // With isAnimator true, the placeholder resource is set and Glide's default transition is
        // kept.
        return buildContextRequest(context, uri, placeholderId, true);
    }

    /** 占位图 + 圆角加载（四角统一圆角）。 */
    public static RequestBuilder<Drawable> loadResized(Context context, Object uri
            , int placeholderId, int radius) {
        // A null cornerType makes loadResized use Glide's RoundedCorners, which rounds all four
        // corners.
        return loadResized(context, uri, placeholderId, radius, null);
    }

    public static RequestBuilder<Drawable> loadScaledWithListener(Context context, Object uri
            , int resourceWidth, int resourceHeight, float scale, ImageLoadListener imageLoadListener) {
        RequestOptions requestOptions;
        // With a known size, the override is the size divided by scale and passed through dp2px.
        // For example, width 300 and scale 3 give dp2px(100f). A scale of 0 or less keeps the raw
        // pixel size.
        if (resourceWidth > 0 && resourceHeight > 0) {
            requestOptions = RequestOptions.overrideOf(
                    (scale > 0) ? DensityUtils.dp2px(resourceWidth / scale) : resourceWidth
                    , (scale > 0) ? DensityUtils.dp2px(resourceHeight / scale) : resourceHeight)
                    .dontTransform();
            // 已按 scale 算出 override 尺寸，加载完成后不再调整密度。
            scale = 0f;
        } else {
            // A size of 0 or less means it is unknown (a drawable with no intrinsic size reports
            // -1). In that case the image loads untransformed and scale stays set, so the density
            // step below handles it.
            requestOptions = RequestOptions.noTransformation();
        }
        // scale is reassigned above, so the anonymous listener can only capture this final copy.
        final float originScale = scale;
        // This calls Glide.with(context) directly, without buildContextRequest's switch to the
        // application context, so it follows the lifecycle of the context passed in.
        return loadWithOptions(context, uri, requestOptions)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (imageLoadListener != null) {
                            imageLoadListener.onLoadFailed(model, e);
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model,
                                     Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // This only applies when the size was unknown and scale was positive. With
                        // device density 3, originScale 2 and bitmap density 480, the target
                        // density becomes 720.
                        if (resource instanceof BitmapDrawable && originScale > 0) {
                            float density = DensityUtils.getDensity();
                            // When originScale equals the device density the ratio is 1, so the
                            // target density is not changed at all.
                            if (originScale != density) {
                                ((BitmapDrawable) resource).setTargetDensity((int) (density / originScale
                                        * ((BitmapDrawable) resource).getBitmap().getDensity()));
                            }
                        }
                        if (imageLoadListener != null) {
                            imageLoadListener.onResourceReady(model, resource);
                        }
                        // 此处返回 false：由 Glide 继续把结果设置到 target。
                        return false;
                    }
                });
    }

    @Nullable
    public static RequestBuilder<Drawable> loadResized(Context context, Object uri
            , int placeholderId, int radius, RoundedCornersTransformation.CornerType cornerType) {
        BaseRequestOptions<RequestOptions> options = new RequestOptions();

        ArrayList<Transformation<Bitmap>> transformations = new ArrayList<>();
        // The CenterCrop transformation is always first. The rounding steps after it run on its output,
        // because MultiTransformation applies the list in order.
        transformations.add(new com.bumptech.glide.load.resource.bitmap.CenterCrop());
        // A radius of 0 or less leaves only the CenterCrop, so the image is cropped but keeps
        // square corners.
        if (radius > 0) {
            if (cornerType == null) {
                // A null cornerType uses Glide's uniform RoundedCorners. Otherwise the wasabeef
                // transform rounds only the chosen corners, with a margin of 0.
                transformations.add(new RoundedCorners(radius));
            } else {
                transformations.add(new RoundedCornersTransformation(radius, 0, cornerType));
            }
        }

        // The list always holds at least the CenterCrop, so the MultiTransformation is never
        // empty.
        MultiTransformation<Bitmap> transformation =
                new MultiTransformation<>(transformations);
        // Animated WebP frames are not transformed: the Glide WebP decoder is not available.
        options.transform(transformation);

        // The placeholder and the lifecycle choice come from buildContextRequest, and apply then
        // merges the transform into that request.
        RequestBuilder<Drawable> request = loadContextWithPlaceholder(context, uri, placeholderId);
        if (request != null) {
            return request.apply(options);
        }
        return null;
    }

    /**
     * 扩展变换版：在 {@link #loadResized} 基础上，有圆角时再追加一个 {@link ImageTransform}。
     */
    public static RequestBuilder<Drawable> loadResizedWithKeyword(Context context, Object uri
            , int placeholderId, int radius, RoundedCornersTransformation.CornerType cornerType
            , String keyword, int imageTransformType) {
        // Builds the same steps in the same order as loadResized.
        BaseRequestOptions<RequestOptions> options = new RequestOptions();

        ArrayList<Transformation<Bitmap>> transformations = new ArrayList<>();
        transformations.add(new com.bumptech.glide.load.resource.bitmap.CenterCrop());
        if (radius > 0) {
            if (cornerType == null) {
                transformations.add(new RoundedCorners(radius));
            } else {
                transformations.add(new RoundedCornersTransformation(radius, 0, cornerType));
            }
            // ImageTransform is added only when a radius is set, and it runs last, after the
            // corners are rounded. With a radius of 0 the keyword and type are ignored.
            transformations.add(new ImageTransform(keyword, imageTransformType));
        }
        MultiTransformation<Bitmap> transformation =
                new MultiTransformation<>(transformations);
        options.transform(transformation);

        // Unlike loadResized, this applies the options directly to the returned builder without
        // checking it first.
        return loadContextWithPlaceholder(context, uri, placeholderId).apply(options);
    }

    public static RequestBuilder<Drawable> buildContextRequest(Context context, Object uri
            , int placeholderId, boolean isAnimator) {
        // When isActivityAlive reports false, the application context is used instead, so the
        // request follows the app's lifecycle rather than that of an Activity that is finishing.
        if (!ContextUtils.isActivityAlive(context)) {
            context = AppContextHolder.getContext();
        }
        RequestManager requestManager;
        // FragmentActivity is a subclass of Activity, so it has to be tested first, or Glide's
        // FragmentActivity overload would never be chosen.
        if (context instanceof FragmentActivity) {
            requestManager = Glide.with((FragmentActivity) context);
        } else if (context instanceof Activity) {
            requestManager = Glide.with((Activity) context);
        } else {
            // Any other context, including the application fallback, uses Glide.with(Context),
            // which picks the lifecycle itself.
            requestManager = Glide.with(context);
        }
        BaseRequestOptions options = new RequestOptions()
                .placeholder(placeholderId);
        if (!isAnimator) options.dontAnimate();
        return requestManager.load(uri)
                .apply(options);
    }

    public static RequestBuilder<Drawable> loadWithOptions(Context context, Object uri
            , RequestOptions requestOptions) {
        // The caller's options are applied unchanged, with no placeholder, no animation switch and
        // no lifecycle fallback added here.
        return Glide.with(context)
                .load(uri)
                .apply(requestOptions);
    }

    public static RequestBuilder<Drawable> loadWithTransforms(Context context, Object uri
            , Transformation<Bitmap>... transforms) {
        // Same single-or-combined rule as loadFragmentWithTransforms, but the request follows the
        // context's lifecycle.
        if (transforms.length == 1) {
            return Glide.with(context)
                    .load(uri)
                    .apply(RequestOptions.bitmapTransform(transforms[0]));
        }
        MultiTransformation<Bitmap> transformation = new MultiTransformation<>(transforms);
        return Glide.with(context)
                .load(uri)
                .apply(RequestOptions.bitmapTransform(transformation));
    }

    //======== androidx.fragment.app.Fragment 版加载 ========

    public static RequestBuilder<Drawable> loadSupportFragment(androidx.fragment.app.Fragment fragment
            , Object uri) {
        // The androidx version of loadFragment, with no placeholder and the default transition.
        return buildSupportFragmentRequest(fragment, uri, 0, true);
    }

    public static RequestBuilder<Drawable> loadSupportFragmentWithPlaceholder(androidx.fragment.app.Fragment fragment
            , Object uri, int placeholderId) {
        return buildSupportFragmentRequest(fragment, uri, placeholderId, true);
    }

    public static RequestBuilder<Drawable> buildSupportFragmentRequest(androidx.fragment.app.Fragment fragment
            , Object uri, int placeholderId, boolean isAnimator) {
        // Same options as buildFragmentRequest, but Glide.with here takes the androidx Fragment
        // overload.
        BaseRequestOptions options = new RequestOptions()
                .placeholder(placeholderId);
        if (!isAnimator) options.dontAnimate();
        return Glide.with(fragment)
                .load(uri)
                .apply(options);
    }

    public static RequestBuilder<Drawable> loadSupportFragmentWithOptions(androidx.fragment.app.Fragment fragment
            , Object uri, RequestOptions options) {
        // The caller's options are applied as given, under the androidx fragment's lifecycle.
        return Glide.with(fragment)
                .load(uri)
                .apply(options);
    }

    public static RequestBuilder<Drawable> loadSupportFragmentWithTransforms(androidx.fragment.app.Fragment fragment
            , Object uri, Transformation<Bitmap>... transforms) {
        // Same single-or-combined transform rule as the other *WithTransforms helpers.
        if (transforms.length == 1) {
            return Glide.with(fragment)
                    .load(uri)
                    .apply(RequestOptions.bitmapTransform(transforms[0]));
        }
        MultiTransformation<Bitmap> transformation = new MultiTransformation<>(transforms);
        return Glide.with(fragment)
                .load(uri)
                .apply(RequestOptions.bitmapTransform(transformation));
    }

    //======== ImageView 请求构建 ========

    /** 有占位图时改为 CENTER_INSIDE，设置背景后构建加载请求。 */
    @Nullable
    public static RequestBuilder<Drawable> buildImageRequest(ImageView imageView, Object uri
            , int roundingRadius, RoundedCornersTransformation.CornerType cornerType, @DrawableRes int placeholderId,
            Drawable background) {

        // The scale type is changed on the view itself before loading, so it applies to both the
        // placeholder and the final image, and it stays changed afterwards.
        if (placeholderId != 0) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        if (background != null) {
            imageView.setBackground(background);
        }
        // The view's own context decides the lifecycle through buildContextRequest. No request
        // starts here until the caller calls into.
        RequestBuilder<Drawable> requestBuilder =
                loadResized(imageView.getContext(), uri, placeholderId, roundingRadius, cornerType);

        return requestBuilder;
    }

    /** 同上，多一个 {@code keyword} + {@code imageTransformType}，拼 ImageTransform。 */
    public static RequestBuilder<Drawable> buildTransformedImageRequest(ImageView imageView, Object uri
            , int roundingRadius, RoundedCornersTransformation.CornerType cornerType, @DrawableRes int placeholderId,
            Drawable background, String keyword, int imageTransformType) {

        // Same view setup as buildImageRequest, done before the request is built.
        if (placeholderId != 0) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        if (background != null) {
            imageView.setBackground(background);
        }
        // Adds ImageTransform only when roundingRadius is positive, as in loadResizedWithKeyword.
        RequestBuilder<Drawable> requestBuilder =
                loadResizedWithKeyword(imageView.getContext(), uri, placeholderId, roundingRadius, cornerType
                        , keyword, imageTransformType);

        return requestBuilder;
    }

    /** 四角统一圆角加载，背景为默认占位色。 */
    public static void loadDefault(ImageView imageView, Object uri, int roundingRadius) {
        // A null cornerType rounds all four corners in both the default-colour background and the
        // image transform.
        loadRounded(imageView, uri, roundingRadius, null);
    }

    /** 加载结果回调。 */
    public interface ImageLoadListener {
        /**
         * Called from the failure callbacks, where Glide's exception can be null.
         */
        void onLoadFailed(Object model, Throwable throwable);
        /**
         * From loadWithListener this receives the first, unresized drawable. From
         * loadScaledWithListener it receives the drawable after any density change.
         */
        void onResourceReady(Object model, Drawable drawable);
    }

}
