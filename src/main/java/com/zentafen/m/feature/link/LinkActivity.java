/*
 * Passes each incoming VIEW link to UrlRouter.handleLink and finishes at once, both on launch and
 * when an existing instance receives a new intent. handlePendingLink is the other half: a screen
 * with a web view calls it when it comes back, to consume a link saved under KEY_PENDING_LINK.
 */
package com.zentafen.m.feature.link;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.zentafen.app.util.UrlRouter;
import com.calneno.common.util.SpUtil;

import org.apache.cordova.util.AppUrlUtils;

/**
 * 外部链接入口：系统用 VIEW intent 打开 zzczijia:// 链接时启动本页，交给 UrlRouter 分发后立即关闭。
 * A link UrlRouter cannot open at once (the web page below must load it itself) waits in SP
 * "link_url" until that page resumes and calls {@link #handlePendingLink}.
 */
public class LinkActivity extends Activity {

    /**
     * SP key of the link waiting for the web page under this activity (written by UrlRouter).
     */
    public static final String KEY_PENDING_LINK = "link_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no intent or no data Uri, null is passed on to UrlRouter.
        Uri data = getIntent() == null ? null : getIntent().getData();
        UrlRouter.handleLink(this, data == null ? null : data.toString());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri data = intent.getData();
        // A reused instance receives later links here, takes the same path and closes again.
        UrlRouter.handleLink(this, data == null ? null : data.toString());
        finish();
    }

    /**
     * Takes the waiting link, if any: a link meant for the page itself is loaded into webView,
     * any other is opened through UrlRouter. Returns whether there was one.
     */
    public static boolean handlePendingLink(Activity activity, WebView webView) {
        String url = SpUtil.getString(KEY_PENDING_LINK, null);
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // The link is removed before anything is loaded, so each saved link is handled only once.
        SpUtil.remove(KEY_PENDING_LINK);
        // Without a web view, every link goes to UrlRouter; with one, only links that AppUrlUtils
        // marks for the page itself are loaded in place.
        if (webView != null && (AppUrlUtils.shouldOnSelfPage(url) || AppUrlUtils.shouldOnWholeSelfPage(url))) {
            webView.loadUrl(url);
        } else {
            UrlRouter.openUrl(activity, url);
        }
        return true;
    }
}
