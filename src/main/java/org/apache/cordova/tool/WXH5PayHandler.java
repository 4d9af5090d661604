/*
 * Decides what a web view should do with the URLs of a WeChat H5 payment, and keeps the one piece
 * of state between them: the merchant page to return to. A caller checks isWXH5Pay and calls pay,
 * which records the checkout page's redirect_url. While that is set, isRedirectUrl spots the
 * return and redirect clears it. isWXLaunchUrl and launchWX hand the weixin: link to another app.
 * A false result leaves the load to the web view.
 */
package org.apache.cordova.tool;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

/**
 * One WeChat H5 payment in a web view. The merchant page opens WeChat's checkout page
 * (wx.tenpay.com .../checkmweb?...&redirect_url=...), which opens weixin://wap/pay?...; after
 * paying, WeChat's page goes to redirect_url. The checkout page and the return to redirect_url stay
 * in the same web view (instead of opening new pages), and the weixin: link starts WeChat.
 */
public class WXH5PayHandler {

    /**
     * Set by pay and cleared by redirect; null or empty means no payment is waiting for its return
     * page.
     */
    private String redirectUrl;

    /**
     * WeChat's H5 checkout page.
     */
    public static boolean isWXH5Pay(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            String path = uri.getPath();
            // Only the host is lowercased; the path test is case-sensitive, and a parse error
            // counts as no checkout page.
            return host != null && host.toLowerCase().endsWith("wx.tenpay.com")
                    && path != null && path.contains("checkmweb");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts the payment for the checkout page url; false: the web view loads it in place.
     */
    public boolean pay(String url) {
        try {
            // A missing parameter leaves null, which turns isRedirectUrl off.
            redirectUrl = Uri.parse(url).getQueryParameter("redirect_url");
        } catch (Exception e) {
            redirectUrl = null;
        }
        return false;
    }

    /**
     * The page WeChat returns to after paying (the checkout page's redirect_url).
     */
    public boolean isRedirectUrl(String url) {
        if (TextUtils.isEmpty(redirectUrl) || TextUtils.isEmpty(url)) {
            return false;
        }
        // The prefix test runs both ways, so "X?paid=1" matches a stored "X", and "X" matches a
        // stored "X?from=pay".
        return url.startsWith(redirectUrl) || redirectUrl.startsWith(url);
    }

    /**
     * Returning to the merchant page; false: it loads in place of the checkout page.
     */
    public boolean redirect() {
        // After this, a later load of the same page is an ordinary page again.
        redirectUrl = null;
        return false;
    }

    /**
     * The link the checkout page uses to start WeChat: weixin://wap/pay?...
     */
    public boolean isWXLaunchUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return "weixin".equalsIgnoreCase(uri.getScheme()) && "wap".equalsIgnoreCase(uri.getHost());
    }

    /**
     * Starts WeChat with url; false when WeChat is not installed.
     */
    public boolean launchWX(WebView view, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // NEW_TASK lets the start work even when the view's context is not an Activity; with
            // no app for the scheme the result is false.
            view.getContext().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
