/*
 * Shows a full-screen launch dialog that runs a guide, shows a cached advert with a countdown, or
 * closes after a short delay, depending on the launch mode set before show. Every step runs as a
 * message on LaunchHandler, so timeouts, countdown ticks and skips are queued and cancelled by
 * message code. The overridden dismiss only closes when readyToDismiss is true, and each path sets
 * it before closing. On close, all pending messages are dropped and LaunchListener.onDismiss is
 * called. A click on the advert closes the dialog and hands its link to onOpenUrl.
 */
package com.zentafen.m.feature.launch;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zentafen.m.R;
import com.zentafen.m.network.NetworkConfig;
import com.zentafen.app.util.AppConfig;
import com.zentafen.app.util.ErrorLogger;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.ToastUtil;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;

import org.apache.cordova.LOG;

/**
 * 封装启动页弹窗
 */
public class LaunchDialog extends Dialog {
    //进入主页的方式，默认、启动窗、广告
    @IntDef({LaunchType.MODE_DEFAULT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface LaunchFlag {
    }

    /**
     * Message codes handled by LaunchHandler; removeMessages calls use them to cancel one kind of
     * pending step.
     */
    private static final int MSG_SHOW_GUIDE = 100;   //引导页
    private static final int MSG_TIMEOUT = 200;      //默认连接超时
    private static final int MSG_SHOW_AD = 300;      //展示广告
    private static final int MSG_SKIP = 400;         //广告期间的跳过
    private static final int MSG_AD_ERROR = 500;     //广告失败,可不进行处理
    private static final int MSG_COUNTDOWN = 600;    //广告倒计时


    boolean readyToDismiss = false;                 //为true时dismiss才生效
    /**
     * Read by the MSG_TIMEOUT case: when false, the timeout only arms readyToDismiss and leaves
     * the dialog open until dismiss is called from outside.
     */
    private boolean dismissOnTimeout = true;         //超时直接关闭
    private AdvertConfig.Advert adInfo;              //广告信息
    /**
     * Holds the dialog only through a weak reference, so delayed messages do not keep it alive.
     */
    Handler handler = new LaunchHandler(this);
    private Activity activity;
    private static final long DELAY_MS = 20;         //异步关闭dialog的等待量



    //广告控件
    ViewStub adStub;
    /**
     * Filled by showAdView after the advert stub inflates; null before that.
     */
    RelativeLayout adLayout;
    LinearLayout adGoLayout;
    ImageView adImage;
    TextView passText;
    //引导控件
    private ViewStub guideStub;
    /**
     * Stays 0 if setLaunchMode is never called, which show treats as neither guide nor advert and
     * closes after DELAY_MS.
     */
    private int launchMode;                         //启动模式

    private LaunchListener listener;

    public LaunchDialog(Activity activity) {
        super(activity, R.style.ZDialog_FullScreen_NonFloating_AD);
        this.activity = activity;
        setCanceledOnTouchOutside(false);
    }

    private void showGuide() {
        try {
            // The listener is set before inflating so onGuideInflated receives the new view. A
            // stub that has already left its parent was inflated before and is not inflated again.
            guideStub.setOnInflateListener(this::onGuideInflated);
            if (guideStub.getParent() != null) {
                guideStub.inflate();
            }
        } catch (Exception e) {
            ErrorLogger.log("LaunchDialog", e);
        }
    }

    private void showAd(AdvertConfig.Advert ad) {
        // The advert image is read only from a local file path; with no file, the dialog closes at
        // once instead of waiting for the timeout.
        File adFile = new File(ad.getImgPath());
        if (adFile.exists()) {
            Glide.with(getContext())
                    .load(adFile)
                    .into(new AdImageTarget(this, ad));
        } else if (LaunchDialog.this.isShowing()) {
            readyToDismiss = true;
            dismiss();
        }
    }

    private void updateCountdown(long countdown) {
        // The countdown is in milliseconds and ticks once a second until it goes negative.
        // Example: starting at 3000 shows 3, 2, 1 and 0 a second apart; 1000 ms later the value is
        // -1000 and MSG_TIMEOUT ends the launch, about four seconds in all.
        if (countdown < 0) {
            handler.sendEmptyMessage(MSG_TIMEOUT);
        } else {
            // Needs passText, which showAdView sets when the advert layout inflates before the
            // first tick is handled.
            passText.setText(AppContextHolder.getContext().getString(R.string.launch_pass, String.valueOf(countdown / 1000)));
            Message msg = Message.obtain();
            msg.what = MSG_COUNTDOWN;
            // Boxed as Long, which the handler unboxes with a cast to long.
            msg.obj = countdown - 1000;
            handler.sendMessageDelayed(msg, 1000);
        }
    }

    final void openAdLink(String url) {
        try {
            // Empty links and the literal text null are ignored, leaving the advert on screen.
            if (!TextUtils.isEmpty(url) && !TextUtils.equals(url, "null")) {
                // The dialog is closed before the link is handed to the listener.
                readyToDismiss = true;
                dismiss();
                if (listener != null) {
                    listener.onOpenUrl(url);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log("LaunchDialog", e);
        }
    }

    //广告展示
    private void requestShowAd() {
        // Without advert data, the launch finishes through the timeout path right away.
        if (adInfo == null) {
            //不展示广告，默认进入
            handler.sendEmptyMessage(MSG_TIMEOUT);
        } else {
            // Drops any pending timeout so it cannot close the dialog while the image loads.
            handler.removeMessages(MSG_TIMEOUT);
            Message msg = Message.obtain();
            msg.what = MSG_SHOW_AD;
            msg.obj = adInfo;
            handler.sendMessage(msg);
        }
    }

    private void onGuideInflated(ViewStub stub, View inflated) {

        // Reports to FinishListener, which ties the guide's start and end to the dialog's message
        // queue and closing.
        GuideView guideView = new GuideView(activity);
        //动画结束即进入主页面
        guideView.setListener(new FinishListener(this));
        //显示引导
        guideView.showGuide(inflated);
    }

    /**
     * Always arms dismiss; pass decides whether to close now. The timeout path passes
     * dismissOnTimeout, while skip and guide completion pass true.
     */
    private void finishLaunch(boolean pass) {
        readyToDismiss = true;
        if (pass) {
            dismiss();
        }
    }

    public void setAdInfo(AdvertConfig.Advert adInfo) {
        this.adInfo = adInfo;
    }

    @Override
    public void cancel() {
        try {
            // Pending steps are cleared first. super.cancel still goes through the overridden
            // dismiss, so the dialog stays up unless readyToDismiss is set.
            handler.removeCallbacksAndMessages(null);
            super.cancel();
        } catch (Exception e) {
            ErrorLogger.log("LaunchDialog", e);
        }

    }

    @Override
    public void dismiss() {
        try {
            //避免错误的dismiss
            if (!isShowing()) {
                return;
            }
            if (readyToDismiss) {
                // The fullscreen flag is cleared and every pending message removed before the
                // dialog goes away and the listener hears onDismiss.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                handler.removeCallbacksAndMessages(null);
                super.dismiss();
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        } catch (Exception e) {
            ErrorLogger.log("LaunchDialog", e);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = View.inflate(getContext(), R.layout.dialog_launch, null);
        // Forces the root view to at least the screen width.
        rootView.setMinimumWidth(getContext().getResources().getDisplayMetrics().widthPixels);
        setContentView(rootView);
        adStub = findViewById(R.id.vs_launch_advert);

        // Debug builds show the network base URL as a toast.
        if (AppConfig.isDebug()){
            ToastUtil.show(NetworkConfig.getBaseUrl());
        }

    }

    @Override
    public void show() {
        // When the activity is null or destroyed, nothing happens, not even the mode handling.
        if (activity != null && !activity.isDestroyed()) {
            super.show();
        } else {
            return;
        }
        //根据模式做处理
        if (launchMode == LaunchType.MODE_DEFAULT) {
            // The guide stub is looked up only here, and this is the only path that posts
            // MSG_SHOW_GUIDE, which showGuide relies on.
            guideStub = findViewById(R.id.vs_guide);
            handler.sendEmptyMessage(MSG_SHOW_GUIDE);
        } else if (launchMode == 2) {
            // 广告模式
            requestShowAd();
        } else {
            // Any other mode, including the unset value 0, finishes through MSG_TIMEOUT after
            // DELAY_MS (20 ms).
            handler.sendEmptyMessageDelayed(MSG_TIMEOUT, DELAY_MS);
        }
    }

    /**
     * Lets the caller arm or disarm the dismiss gate directly.
     */
    public void setReadyToDismiss(boolean readyToDismiss) {
        this.readyToDismiss = readyToDismiss;
    }

    public void setDismissOnTimeout(boolean dismissOnTimeout) {
        this.dismissOnTimeout = dismissOnTimeout;
    }

    public void setListener(LaunchListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called before show, which reads the mode once.
     */
    public void setLaunchMode(@LaunchFlag int launchMode) {
        this.launchMode = launchMode;
    }


    //引导页全结束回调 本类处理动画结束后调入主页面等行为
    class FinishListener implements GuideView.GuideListener {

        final LaunchDialog dialog;

        FinishListener(LaunchDialog dialog) {
            this.dialog = dialog;
        }

        /**
         * Clearing every pending message, the timeout included, leaves the guide to decide when
         * the launch ends.
         */
        @Override
        public void onShown() {
            //移出计时
            dialog.handler.removeCallbacksAndMessages(null);
        }

        @Override
        public void onFinish() {
            dialog.finishLaunch(true);
        }
    }


    public interface LaunchListener {
        void onOpenUrl(String url);

        void onDismiss();
    }

    //广告图片加载回调
    class AdImageTarget extends SimpleTarget<Drawable> {
        /**
         * Glide target that, once the image is ready, inflates the advert layout, cancels the
         * network timeout and starts the countdown from the advert's timeout value.
         */
        final LaunchDialog dialog;
        final AdvertConfig.Advert advert;

        AdImageTarget(LaunchDialog dialog, AdvertConfig.Advert advert) {
            this.dialog = dialog;
            this.advert = advert;
        }

        @Override
        public void onResourceReady(final Drawable drawable, Transition<? super Drawable> transition) {
            // The inflate listener must be set before inflate so that showAdView binds the
            // drawable and finds the views.
            dialog.adStub.setOnInflateListener((stub, inflated) ->
                    showAdView(drawable, advert, stub, inflated)
            );
            if (dialog.adStub.getParent() != null) {
                dialog.adStub.inflate();
            }
            //广告网络超时
            dialog.handler.removeMessages(MSG_TIMEOUT);

            Message msg = Message.obtain();
            msg.what = MSG_COUNTDOWN;
            // The handler casts msg.obj to long and treats it as milliseconds, so this value must
            // be a Long.
            msg.obj = advert.getTimeOut();
            dialog.handler.sendMessage(msg);
        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            // A failed load closes the dialog only if it is still showing.
            if (dialog.isShowing()) {
                dialog.readyToDismiss = true;
                dialog.dismiss();
            }
        }

        private void showAdView(Drawable drawable, AdvertConfig.Advert advert, ViewStub stub, View inflated) {
            dialog.handler.removeMessages(MSG_AD_ERROR);
            dialog.adLayout = dialog.findViewById(R.id.ad_layout);
            dialog.adGoLayout = dialog.findViewById(R.id.ll_ad_go);
            dialog.adImage = dialog.findViewById(R.id.ad_img);

            dialog.adImage.setImageDrawable(drawable);
            //设置跳转广告地址
            dialog.adGoLayout.setOnClickListener(new AdClickListener(this, advert));
            //展示广告布局
            dialog.adLayout.setVisibility(View.VISIBLE);
            //设置跳过
            dialog.passText = dialog.findViewById(R.id.ad_pass);
            // The skip text is also where updateCountdown writes the remaining seconds.
            dialog.passText.setOnClickListener(new SkipClickListener(this));
        }

        class AdClickListener implements View.OnClickListener {
            final AdImageTarget target;
            final AdvertConfig.Advert advert;

            AdClickListener(AdImageTarget target, AdvertConfig.Advert advert) {
                this.target = target;
                this.advert = advert;
            }

            @Override
            public void onClick(View v) {
                // Delegates to openAdLink, which ignores empty links and the literal text null.
                target.dialog.openAdLink(advert.getLinkUrl());
            }
        }

        class SkipClickListener implements View.OnClickListener {
            final AdImageTarget target;

            SkipClickListener(AdImageTarget target) {
                this.target = target;
            }

            @Override
            public void onClick(View v) {
                // The timeout is removed and the skip is placed at the front of the queue, so it
                // runs before any waiting countdown tick; closing then clears the rest.
                target.dialog.handler.removeMessages(MSG_TIMEOUT);
                Message msg = Message.obtain();
                msg.what = MSG_SKIP;
                target.dialog.handler.sendMessageAtFrontOfQueue(msg);
            }
        }
    }

    private static class LaunchHandler extends Handler {
        WeakReference<LaunchDialog> dialogRef;

        LaunchHandler(LaunchDialog dialog) {
            this.dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after the dialog has been collected are dropped.
            LaunchDialog dialog = dialogRef.get();
            if (dialog == null) {
                return;
            }
            switch (msg.what) {
                case MSG_SHOW_GUIDE:
                    dialog.showGuide();
                    break;
                case MSG_TIMEOUT:
                    // The timeout closes the dialog only when dismissOnTimeout is true; otherwise
                    // it just arms dismiss.
                    dialog.finishLaunch(dialog.dismissOnTimeout);
                    LOG.d("LaunchDialog", "到时间pass");
                    break;
                case MSG_SHOW_AD:
                    dialog.showAd((AdvertConfig.Advert) msg.obj);
                    break;
                //跳过,并进入应用
                case MSG_SKIP:
                    dialog.finishLaunch(true);
                    break;
                case MSG_COUNTDOWN:
                    // Each tick reposts itself from updateCountdown until the value goes negative.
                    dialog.updateCountdown((long) msg.obj);
                default:
                    break;
            }
        }
    }
}
