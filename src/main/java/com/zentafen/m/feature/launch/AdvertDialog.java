/*
 * Shows the pop adverts in a dialog with a transparent window, as a full-width paged banner.
 * onCreate builds a BannerPager over the ViewPager. Its adapter loads each page image through
 * Glide, trying the saved local file before the image URL and retrying on failure. When a page
 * runs out of attempts, the shared finished flag is set and a dismiss message goes through the
 * weak-referencing handler; after that, loads and show() do nothing. A successful load redraws the
 * image with rounded corners, pauses the banner and reveals the close button, and taps are
 * reported to the AdvertListener when one is set.
 */
package com.zentafen.m.feature.launch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.zentafen.m.R;
import com.zentafen.m.tool.BannerPager;
import com.zentafen.m.view.dialog.BaseDialog;
import com.calneno.common.util.DensityUtils;
import com.calneno.common.util.ScreenUtil;
import com.calneno.common.util.image.ImageUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * @description 弹窗广告
 */
public class AdvertDialog extends BaseDialog implements View.OnClickListener {
    
    /**
     * The handler turns this code into dismiss(). It is removed on dismiss and on image taps, so a
     * queued dismissal does not fire after either.
     */
    private static final int MSG_DISMISS = 100;
    private final Activity activity;
    private BannerPager<AdvertConfig.Advert> banner;
    private ViewPager viewPager;
    private LinearLayout navigationBar;
    private List<AdvertConfig.Advert> adverts;
    private ImageView closeButton;
    private AdvertListener listener;
    /**
     * Bound to the Looper of the thread that builds the dialog. It carries dismissals and the
     * retry and display steps posted from Glide's listener.
     */
    private Handler handler = new AdvertHandler(this);
    /**
     * Set once any page runs out of load attempts. From then on loadImage returns at once and
     * show() is ignored.
     */
    private boolean finished;
    
    public AdvertDialog(Activity activity, List<AdvertConfig.Advert> adverts) {
        super(activity, R.style.ZDialog_FullScreen_NonFloating);
        this.activity = activity;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.adverts = adverts;
        setCanceledOnTouchOutside(false);
    }
    
    @Override
    protected int getDialogWidth() {
        return getContext().getResources().getDisplayMetrics().widthPixels;
    }
    
    @Override
    protected View createContentView(ViewGroup viewGroup) {
        View root = View.inflate(getContext(), R.layout.dialog_advert, null);
        root.setLayoutParams(new ViewGroup.LayoutParams(getDialogWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }
    
    @Override
    public void dismiss() {
        // Pending dismissals are cleared and the banner is released before the window closes. Any
        // exception is printed and swallowed, including the one from a call made before onCreate
        // has created banner.
        try {
            handler.removeMessages(MSG_DISMISS);
            banner.release();
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void setListener(AdvertListener listener) {
        this.listener = listener;
    }
    
    public void setBannerPaused(boolean paused) {
        banner.setPaused(paused);
    }
    
    @Override
    public void onClick(View view) {
        // The close button does not dismiss the dialog itself; closing is left to the listener,
        // and nothing happens when no listener is set.
        if (view.getId() == R.id.advert_close && listener != null) {
            listener.onAdvertClosed(AdvertDialog.this);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        viewPager = findViewById(R.id.vp_advert);
        viewPager.requestLayout();
        navigationBar = findViewById(R.id.ll_banner_navigation);
        closeButton = findViewById(R.id.advert_close);
        
        banner = new BannerPager<>(getContext(), viewPager);
        // A single advert gets no page indicator. adverts must not be empty, because the next line
        // reads the first entry.
        banner.setIndicatorLayout(adverts.size() == 1 ? null : navigationBar);
        banner.setData(adverts);
        // Passes the first advert's duration, in milliseconds, to the banner's auto-scroll for all
        // pages.
        banner.setAutoScroll(null, null, adverts.get(0).getTimeOut());
        banner.setAdapter(new AdvertPagerAdapter());
        
        closeButton.setOnClickListener(this);
        
        
    }
    
    @Override
    public void show() {
        // Once a failed load has ended the dialog, a later show() does not reopen it. A dialog
        // that is already showing is left alone.
        if (finished) {
            return;
        }
        if (!isShowing()) {
            super.show();
        }
    }
    
    public interface AdvertListener {
        
        void onAdvertClick(Dialog dialog, String link);
        
        void onAdvertClosed(Dialog dialog);
    }
    
    private class AdvertPagerAdapter extends PagerAdapter {
        
        private void loadImage(final Context context, final ImageView imageView, final int position, final int attempt) {
            if (finished) return;
            
            final AdvertConfig.Advert advert = adverts.get(position);
            final File file = TextUtils.isEmpty(advert.getImgPath()) ? null : new File(advert.getImgPath());
            // Attempt budget: with an existing local file there are four tries, 0 and 1 from the
            // file and 2 and 3 from the URL. Without one there are two tries, both from the URL.
            int fetchTime = file == null || !file.exists() ? 2 : 4;
            // Out of attempts: mark finished, and replace any queued dismissal with one immediate
            // dismiss message.
            if (attempt >= fetchTime) {
                finished = true;
                handler.removeMessages(MSG_DISMISS);
                handler.sendEmptyMessage(MSG_DISMISS);
                return;
            }
            boolean localFirst = file != null && file.exists() && attempt < 2;
            // Requests 84% of the usable width by half the height, so a 1080 by 2000 screen gives
            // 907 by 1000. The local file skips disk caching, while URL loads use Glide's
            // automatic strategy.
            final Point point = ScreenUtil.getUsableScreenSize(activity);
            Glide.with(context).asBitmap()
                    .load(localFirst ? advert.getImgPath() : advert.getImgUrl())
                    .apply(RequestOptions
                            .overrideOf(Math.round(point.x * 0.84f), point.y / 2)
                            .diskCacheStrategy(localFirst ? DiskCacheStrategy.NONE : DiskCacheStrategy.AUTOMATIC)
                            .dontTransform())
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // If the second local try fails, the file is deleted and loading
                            // restarts at attempt 0, where the missing file leaves a budget of two
                            // URL tries. If the file exists but cannot be deleted, loading moves
                            // on to attempt 2, the first URL try. An exception falls through to
                            // the plain retry below.
                            if (attempt == 1 && model instanceof String) {
                                String imagePath = (String) model;
                                // 本地图片加载失败时删除缓存文件，改为重新加载
                                if (file != null && TextUtils.equals(file.getPath(), imagePath)) {
                                    
                                    try {
                                        if (file.exists() && !file.delete()) {
                                            handler.post(() -> loadImage(context, imageView, position, attempt + 1));
                                        } else {
                                            handler.post(() -> loadImage(context, imageView, position, 0));
                                        }
                                        return true;
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            // Retries through the handler rather than inside the callback.
                            // Returning true tells Glide the failure is handled, so it does not
                            // notify the target itself.
                            handler.post(() -> loadImage(context, imageView, position, attempt + 1));
                            return true;
                        }
                        
                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        
                            final int w = resource.getWidth();
                            final int h = resource.getHeight();
                            // An image shorter than half the screen shrinks the pager to the image
                            // height. This happens when the pager is taller, or when it has no
                            // fixed pixel height yet (zero, or a negative MATCH_PARENT or
                            // WRAP_CONTENT value).
                            if (h < point.y / 2) {
                                if (viewPager.getLayoutParams().height > h || viewPager.getLayoutParams().height <= 0)
                                    viewPager.getLayoutParams().height = h;
                            }
                            // The corner radius starts at 8dp. The first image's height is kept in
                            // lastHeight, and a later image of a different height scales the
                            // radius by h / lastHeight, so 24px at height 600 becomes 12px for a
                            // 300px image.
                            int result = DensityUtils.dp2px(8.0F);
                            if (lastHeight <= 0) {
                                lastHeight = h;
                            } else if (lastHeight != h) {
                                float baseFactor = (float) h / (float) lastHeight;
                                result = (int) (baseFactor * result);
                            }
                            
                            final int finalResult = result;
                            handler.post(() -> showBitmap(context, resource, w, h, finalResult, target));
                        
                            // Returning true keeps Glide from setting this bitmap on the view; the
                            // rounded copy loaded by showBitmap takes its place.
                            return true;
                        }
                        
                        private void showBitmap(Context context, Bitmap resource, int w, int h, int radius, Target<Bitmap> target) {
                            // Re-encodes the bitmap as JPEG bytes and loads it into the same
                            // target at its own size with rounded corners.
                            Glide.with(context).asBitmap().load(ImageUtils.compressToBytes(resource, Bitmap.CompressFormat.JPEG))
                                    .apply(RequestOptions.noAnimation().override(w, h)
                                            .transform(new RoundedCorners(radius)))
                                    .into(target);
                            banner.setPaused(true);
                            closeButton.setVisibility(View.VISIBLE);
                        }
                        
                    })
                    .into(imageView);
        }
        
        /**
         * Height of the first image that finished loading, shared by all pages as the base for the
         * radius scale; it is 0 until then.
         */
        private int lastHeight;
        
        @Override
        public int getCount() {
            // The page count comes from the banner, and instantiateItem maps each page back to an
            // adverts index with toRealPosition.
            return banner.getItemCount();
        }
        
        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final int realPosition = banner.toRealPosition(position);
            final ImageView view = new ImageView(getContext());
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            loadImage(getContext(), view, realPosition, 0);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap cancels any queued dismissal before handing this advert's link to the
                    // listener.
                    handler.removeMessages(MSG_DISMISS);
                    if (listener != null) {
                        listener.onAdvertClick(AdvertDialog.this, adverts.get(realPosition).getLinkUrl());
                    }
                }
            });
            container.addView(view);
            return view;
        }
    }
    
    private static class AdvertHandler extends Handler {
        
        /**
         * A weak reference, so queued messages do not keep a closed dialog alive. Messages for a
         * collected dialog are ignored.
         */
        WeakReference<AdvertDialog> activityRef;
        
        AdvertHandler(AdvertDialog activity) {
            activityRef = new WeakReference<>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AdvertDialog activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_DISMISS:
                    activity.dismiss();
                    break;
                default:
                    break;
            }
        }
    }
}
