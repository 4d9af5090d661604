/*
 * Stand-in for com.umeng.socialize.ShareAction of the Umeng share SDK (com.umeng.umsdk:share-core),
 * which is not served. It collects what to share like the SDK does, but it carries no platform
 * SDK and cannot hand the share to the platform's app: share() reports onStart and then onError,
 * with the SDK's "not installed" error (2008) when the app is missing, never a share that did not
 * happen.
 */
package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseMediaObject;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMMin;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    static final String NO_PLATFORM_SDK = "2009 分享服务不可用：未集成平台 SDK";

    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMShareListener callback;
    private BaseMediaObject media;
    private String text;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withMedia(UMImage image) {
        this.media = image;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.media = web;
        return this;
    }

    public ShareAction withMedia(UMMin min) {
        this.media = min;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public void share() {
        if (callback == null || platform == null) {
            return;
        }
        callback.onStart(platform);
        // Even when the platform's app is installed, the share ends in onError with
        // NO_PLATFORM_SDK, unlike the Umeng SDK, which opens that app and ends in onResult or
        // onCancel.
        String error = UMShareAPI.isAppInstalled(activity, platform) ? NO_PLATFORM_SDK : UMShareAPI.NOT_INSTALLED;
        callback.onError(platform, new Throwable(error));
    }
}
