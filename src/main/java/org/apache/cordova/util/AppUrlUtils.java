/*
 * Reads page-control options from web URLs and starts activities for them. Most checks fetch one
 * query parameter, named by the CordovaEx singleton, through getZZCAppArg, lower-case it and test
 * for a marker substring, so several markers can share one comma-separated value.
 * getQueryParameter falls back from the real query to a query-shaped fragment, and
 * topbarCombination turns topbar_ and webviewstart_ tokens into a TopbarCombination. The remaining
 * helpers compare URLs and launch pages internally or externally.
 */
package org.apache.cordova.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.net.URLDecoder;
import java.util.Set;

import org.apache.cordova.LOG;
import org.apache.cordova.browser.ui.TopbarCombination;
import org.apache.cordova.ex.CordovaEx;

public class AppUrlUtils {
    public static final String TAG = "AppUrlUtils";
    public static final String ZZC_APP_ARG = "ZZCAppArg";

    /**
     * Like the marker checks below, this is true only when the arg is non-empty and its
     * lower-cased text contains the marker anywhere, so "BackToPreviousPage" and
     * "x_backtopreviouspage" both match.
     */
    public static boolean backToPreviousPageIgnoreHistory(@NonNull String url) {
        String arg = getZZCAppArg(url);
        return !TextUtils.isEmpty(arg) && arg.toLowerCase().contains("backtopreviouspage");
    }

    public static boolean equalsUrl(String url, String otherUrl) {
        return equalsUrl(url, otherUrl, false, true);
    }

    /**
     * Returns the whole token that starts at the first occurrence of prefix, up to the next comma,
     * or null when prefix is absent. For example, "nohistory,topbar_hidden,webviewstart_zero" with
     * "topbar_" finds index 10, and the next comma after index 17 is at 23, giving
     * "topbar_hidden". Matching is case-sensitive, so callers pass lower-cased text.
     */
    public static String findValueFromArg(String lowerCaseArg, String prefix) {
        String topbarValue = null;
        int topbarIndex = lowerCaseArg.indexOf(prefix);
        if (topbarIndex > -1) {
            // The comma search starts after the prefix so that a comma before the token is not
            // taken as its end.
            int postfixIndex = lowerCaseArg.indexOf(",", topbarIndex + prefix.length());
            if (postfixIndex > 0) {
                topbarValue = lowerCaseArg.substring(topbarIndex, postfixIndex);
            } else if (topbarIndex > 0) {
                topbarValue = lowerCaseArg.substring(topbarIndex);
            } else {
                topbarValue = lowerCaseArg;
            }
        }
        return topbarValue;
    }

    /**
     * Returns the raw browser_open value, null when it is absent, and an empty string only if the
     * lookup throws.
     */
    public static String getOpenByBrowserArg(@NonNull String url) {
        try {
            return getQueryParameter(url, "browser_open");
        } catch (Exception e) {
            return "";
        }
    }

    public static String getQueryParameter(@NonNull String url, String key) {
        String fragmentQuery;
        try {
            Uri uri = Uri.parse(url);
            String value = getQueryParameter(uri, key);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
            String fragment = uri.getFragment();
            if (TextUtils.isEmpty(fragment) || !fragment.contains(key)) {
                return value;
            }
            // Parameters may also be carried in the fragment; parse it as a query
            if (fragment.charAt(0) != '?') {
                fragmentQuery = "?" + fragment;
            } else {
                fragmentQuery = fragment;
            }
            try {
                value = getQueryParameter(Uri.parse(fragmentQuery), key);
            } catch (Exception e) {
            }
            return value;
        } catch (Exception e2) {
            return null;
        }
    }

    /**
     * Defaults to 6; only the screen_orientation_portrait marker changes the result, to 1.
     */
    public static int getRequestedOrientation(@NonNull String url) {
        int orientation = 6;
        String arg = getZZCAppArg(url);
        if (!TextUtils.isEmpty(arg) && arg.toLowerCase().contains("screen_orientation_portrait")) {
            orientation = 1;
        }
        return orientation;
    }

    /**
     * The key name is read from the CordovaEx singleton on every call, so the marker checks follow
     * whatever that configuration currently holds.
     */
    public static String getZZCAppArg(@NonNull String url) {
        String key = getZZCAppArgKey();
        return getQueryParameter(url, key);
    }

    public static String getZZCAppArgKey() {
        return CordovaEx.getInstance().getZZCAppArg();
    }

    /**
     * Context has no startActivityForResult, so a non-Activity context uses plain startActivity
     * and forResult is ignored. Request code 1010 is shared with the Fragment overload, so result
     * handlers must match it.
     */
    public static void go2WebView(Context activity, Intent intent, boolean forResult) {
        if (activity instanceof Activity) {
            Activity realActivity = (Activity) activity;
            if (forResult) {
                realActivity.startActivityForResult(intent, 1010);
                return;
            } else {
                realActivity.startActivity(intent);
                return;
            }
        }
        activity.startActivity(intent);
    }

    /**
     * The whole URL is decoded as UTF-8 first, so an encoded %23 also starts a fragment. The
     * result is true when '=' appears after the fragment's first character: "#a=1" has '=' at 1
     * and gives true, while "#=1" has it at 0 and gives false. Errors are logged and give false.
     */
    public static boolean hasAnchorParam(String fullUrl) {
        if (TextUtils.isEmpty(fullUrl)) {
            return false;
        }
        try {
            String fragment = Uri.parse(URLDecoder.decode(fullUrl, "utf-8")).getFragment();
            return !TextUtils.isEmpty(fragment) && fragment.indexOf("=") > 0;
        } catch (Exception e) {
            LOG.e("AppUrlUtils", "hasAnchorParam", e);
            return false;
        }
    }

    public static boolean hasJsloadingIcon(@NonNull String url) {
        String arg = getZZCAppArg(url);
        return !TextUtils.isEmpty(arg) && arg.toLowerCase().contains("jsloadingicon");
    }

    /**
     * Returns false, after printing the stack trace, when starting the VIEW intent throws, for
     * example when no app accepts the URL.
     */
    public static boolean loadUrlByExternalApp(@NonNull Context context, @NonNull String url) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            intent.addFlags(268435456);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean multiplePage(String url) {
        String arg = getZZCAppArg(url);
        return !TextUtils.isEmpty(arg) && arg.toLowerCase().contains("multiplepage");
    }

    public static boolean noHistory(@NonNull String url) {
        String arg = getZZCAppArg(url);
        return !TextUtils.isEmpty(arg) && arg.toLowerCase().contains("nohistory");
    }

    public static boolean shouldHideBackBtn(@NonNull String url) {
        String arg = getZZCAppArg(url);
        return !TextUtils.isEmpty(arg) && arg.toLowerCase().contains("nogobackbtn");
    }

    public static boolean shouldHideMoreBtn(@NonNull String url) {
        String arg = getZZCAppArg(url);
        return !TextUtils.isEmpty(arg) && arg.toLowerCase().contains("nogohomebtn");
    }

    /**
     * Arg markers topbar_remove or hidetopbar are tested first; otherwise a hideTopBar query value
     * of "true" in any case, such as "?hideTopBar=TRUE", also hides the bar. Any exception gives
     * false.
     */
    public static boolean shouldHideTopBar(@NonNull String url) {
        try {
            String arg = getZZCAppArg(url);
            if (!TextUtils.isEmpty(arg)) {
                String lowerCaseArg = arg.toLowerCase();
                if (lowerCaseArg.contains("topbar_remove") || lowerCaseArg.contains("hidetopbar")) {
                    return true;
                }
            }
            return "true".equalsIgnoreCase(getQueryParameter(url, "hideTopBar"));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean shouldLoginInFirst(@NonNull String url) {
        String arg = getZZCAppArg(url);
        return !TextUtils.isEmpty(arg) && arg.toLowerCase().contains("au_user");
    }

    public static boolean shouldOnSelfPage(@NonNull String url) {
        String arg = getZZCAppArg(url);
        return !TextUtils.isEmpty(arg) && arg.toLowerCase().contains("selfopenpage");
    }

    public static boolean shouldOnWholeSelfPage(@NonNull String url) {
        String arg = getZZCAppArg(url);
        return !TextUtils.isEmpty(arg) && arg.toLowerCase().contains("wholepageselfopen");
    }

    /**
     * Only the exact value "1" for browser_open in the query or fragment returns true at once;
     * otherwise a browser_open marker in the arg decides. Exceptions fall through to false.
     */
    public static boolean shouldOpenByBrowser(@NonNull String url) {
        boolean openByBrowser = false;
        try {
            if ("1".equals(getQueryParameter(url, "browser_open"))) {
                return true;
            }
            String arg = getZZCAppArg(url);
            if (!TextUtils.isEmpty(arg) && arg.toLowerCase().contains("browser_open")) {
                openByBrowser = true;
            }
        } catch (Exception e) {
        }
        return openByBrowser;
    }

    public static boolean shouldOpenNewPage(@NonNull String url) {
        String arg = getZZCAppArg(url);
        return !TextUtils.isEmpty(arg) && arg.toLowerCase().contains("appopenpage");
    }

    public static boolean shouldRefreshOnResume(@NonNull String url) {
        String arg = getZZCAppArg(url);
        return !TextUtils.isEmpty(arg) && arg.toLowerCase().contains("pageappearrefresh");
    }

    public static boolean shouldRefreshPreviousPage(@NonNull String url) {
        String arg = getZZCAppArg(url);
        return !TextUtils.isEmpty(arg) && arg.toLowerCase().contains("refreshpreviouspage");
    }

    public static boolean shouldRemovePreviousPage(@NonNull String url) {
        String arg = getZZCAppArg(url);
        return !TextUtils.isEmpty(arg) && arg.toLowerCase().contains("removepreviouspage");
    }

    public static boolean shouldTransparentTopBar(@NonNull String url) {
        String arg = getZZCAppArg(url);
        return !TextUtils.isEmpty(arg) && arg.toLowerCase().contains("topbar_hidden");
    }

    /**
     * Opaque URIs such as "mailto:a@b" are rejected first because getQueryParameterNames throws on
     * them. Only the presence of the name matters, so "?suspend_button=0" still returns true.
     */
    public static boolean showSuspendButton(@NonNull String url) {
        Uri uri = Uri.parse(url);
        if (uri.isOpaque()) {
            return false;
        }
        Set<String> names = uri.getQueryParameterNames();
        return !names.isEmpty() && names.contains("suspend_button");
    }

    public static String stripAnchor(String url) {
        return URLUtil.stripAnchor(url);
    }

    /**
     * Without an arg, only hideTopBar=true sets visibility 1 and webViewStart 1. With an arg but
     * no topbar_ token, only the hidetopbar marker does the same. Otherwise the topbar_ token
     * picks visibility and the webviewstart_ token picks the start. For example,
     * "topbar_remove,webviewstart_statusbar" gives 1 and 1, and "topbar_hidden" alone gives 2 and
     * 0.
     */
    public static TopbarCombination topbarCombination(@NonNull String url) {
        TopbarCombination combination = new TopbarCombination();
        String arg = getZZCAppArg(url);
        if (TextUtils.isEmpty(arg)) {
            if ("true".equalsIgnoreCase(getQueryParameter(url, "hideTopBar"))) {
                combination.visibility = 1;
                combination.webViewStart = 1;
            }
            return combination;
        }
        String lowerCaseArg = arg.toLowerCase();
        String topbarValue = findValueFromArg(lowerCaseArg, "topbar_");
        if (TextUtils.isEmpty(topbarValue)) {
            if (lowerCaseArg.contains("hidetopbar")) {
                combination.visibility = 1;
                combination.webViewStart = 1;
            }
            return combination;
        }
        String webViewStart = findValueFromArg(lowerCaseArg, "webviewstart_");
        boolean webViewStartEmpty = TextUtils.isEmpty(webViewStart);
        // Tokens are compared whole, so "topbar_hidden" matches but "topbar_hiddenx" falls to the
        // default, visibility 0.
        switch (topbarValue) {
            case "topbar_hidden":
                combination.visibility = 2;
                // Each case returns when there is no webviewstart_ token, which also keeps the
                // String switch below from receiving null and throwing.
                if (webViewStartEmpty) {
                    combination.webViewStart = 0;
                    return combination;
                }
                break;
            case "topbar_remove":
                combination.visibility = 1;
                if (webViewStartEmpty) {
                    combination.webViewStart = 0;
                    return combination;
                }
                break;
            default:
                combination.visibility = 0;
                if (webViewStartEmpty) {
                    combination.webViewStart = 2;
                    return combination;
                }
                break;
        }
        switch (webViewStart) {
            case "webviewstart_zero":
                combination.webViewStart = 0;
                break;
            case "webviewstart_statusbar":
                combination.webViewStart = 1;
                break;
            // An unrecognised token such as "webviewstart_topbar" gives 2 for visibility 0, and 0
            // for visibility 1 or 2.
            default:
                if (combination.visibility == 0) {
                    combination.webViewStart = 2;
                } else {
                    combination.webViewStart = 0;
                }
                break;
        }
        return combination;
    }

    /**
     * These three checks are plain substring tests, independent of topbarCombination's whole-token
     * parsing.
     */
    public static boolean webViewStartStatusbar(@NonNull String url) {
        String arg = getZZCAppArg(url);
        return !TextUtils.isEmpty(arg) && arg.toLowerCase().contains("webviewstart_statusbar");
    }

    public static boolean webViewStartTopbar(@NonNull String url) {
        String arg = getZZCAppArg(url);
        return !TextUtils.isEmpty(arg) && arg.toLowerCase().contains("webviewstart_topbar");
    }

    public static boolean webViewStartZero(@NonNull String url) {
        String arg = getZZCAppArg(url);
        return !TextUtils.isEmpty(arg) && arg.toLowerCase().contains("webviewstart_zero");
    }

    public static boolean equalsUrl(String urlA, String urlB, boolean ignoreQuery, boolean ignoreFragment) {
        boolean equal = false;
        if (!TextUtils.isEmpty(urlA) && !TextUtils.isEmpty(urlB)) {
            try {
                Uri ua = Uri.parse(urlA);
                Uri ub = Uri.parse(urlB);
                Uri.Builder aBuilder = ua.buildUpon();
                Uri.Builder bBuilder = ub.buildUpon();
                if (TextUtils.isEmpty(ua.getPath())) {
                    aBuilder.path("/");
                }
                if (TextUtils.isEmpty(ub.getPath())) {
                    bBuilder.path("/");
                }
                if (ignoreQuery) {
                    aBuilder.clearQuery();
                    bBuilder.clearQuery();
                }
                if (ignoreFragment) {
                    aBuilder.fragment(null);
                    bBuilder.fragment(null);
                }
                equal = aBuilder.toString().equals(bBuilder.toString());
            } catch (Exception e) {
            }
        }
        return equal;
    }

    public static void go2WebView(Fragment fragment, Intent intent, boolean forResult) {
        if (forResult) {
            fragment.startActivityForResult(intent, 1010);
        } else {
            fragment.startActivity(intent);
        }
    }

    public static String getQueryParameter(@NonNull Uri uri, String key) {
        String value;
        try {
            if (uri.isOpaque()) {
                // Opaque URIs do not support getQueryParameter, so rebuild from the encoded query
                String query = uri.getQuery();
                // The contains test is only a substring pretest; the exact key match happens in
                // getQueryParameter on the rebuilt URI.
                if (!TextUtils.isEmpty(query) && query.contains(key)) {
                    value = new Uri.Builder().encodedQuery(uri.getEncodedQuery()).build().getQueryParameter(key);
                } else {
                    return null;
                }
            } else {
                value = uri.getQueryParameter(key);
            }
            return value;
        } catch (Exception e) {
            return null;
        }
    }
}
