/*
 * Reads, writes and deletes WebView cookies through the process-wide CookieManager, using
 * CordovaEx's app host as the URL whenever a caller omits one. Each method that touches cookies
 * first creates and starts a CookieSyncManager for the app context taken from CordovaEx, then
 * works on CookieManager, and the write paths end with flush so the changes are persisted. Reads
 * go through getCookie, which returns the raw header string. getCookies parses that string into a
 * name-value map, and getValue and removeCookies build on that map. Most methods swallow every
 * exception, so a failure shows up only as a null result or as no change.
 */
package org.apache.cordova.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import java.util.Map;

import org.apache.cordova.LOG;
import org.apache.cordova.ex.CordovaEx;

@SuppressWarnings("unused")
public class CookieUtils {
    /**
     * Removal runs asynchronously. The callback only logs when the platform reports false, and
     * flush is called right away without waiting for that callback.
     */
    public static void clearCookies() {
        try {
            Context context = CordovaEx.getInstance().getApp();
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
            cookieSyncManager.startSync();
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    if (!value) {
                        LOG.e("清除cookies", "失败");
                    }
                }
            });
            flush(cookieManager, cookieSyncManager);
        } catch (Exception e) {

        }
    }

    /**
     * Persists pending cookie changes by flushing the CookieManager. Every write path calls it as
     * its last step so they all end the same way.
     */
    private static void flush(CookieManager cookieManager, CookieSyncManager cookieSyncManager) {
        cookieManager.flush();
    }

    public static void flushCookies() {
        try {
            CookieManager.getInstance().flush();
        } catch (Exception e) {

        }
    }

    /**
     * Supplies the URL for every overload that has no url argument. The guarded overloads return
     * early when it is null or empty.
     */
    public static String getAppHost() {
        return CordovaEx.getInstance().getAppHost();
    }

    public static String getCookie() {
        return getCookie(getAppHost());
    }

    /**
     * Returns the Cookie header text the WebView would send for url, such as "a=1; b=2". It
     * returns null when nothing is stored or when any exception occurs.
     */
    public static String getCookie(String url) {
        try {
            Context context = CordovaEx.getInstance().getApp();
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
            cookieSyncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = cookieManager.getCookie(url);
            return cookie;
        } catch (Exception e) {

        }
        return null;
    }

    public static ArrayMap<String, String> getCookies() {
        return getCookies(getAppHost());
    }

    /**
     * @return Map<String, String>
     */
    public static ArrayMap<String, String> getCookies(String url) {
        String cookie = getCookie(url);
        if (TextUtils.isEmpty(cookie)) {
            // Returns null rather than an empty map when nothing is stored, so callers check for
            // both.
            return null;
        }
        try {
            // Removes every space, including any inside values, so "a=1; b=; c=x=y" becomes
            // "a=1;b=;c=x=y".
            cookie = cookie.replaceAll(" ", "");
            String[] nameValues = cookie.split(";");
            ArrayMap<String, String> stringMap = new ArrayMap<>();
            for (String nameValue : nameValues) {
                // The limit of 2 keeps any later '=' in the value, so "c=x=y" yields name c and
                // value "x=y". A part with no '=' yields one element and is skipped.
                String[] split = nameValue.split("=", 2);
                if (split.length == 2) {
                    String name = split[0];
                    String value = split[1];
                    // Drops pairs with an empty name or value, so "b=" from the example is not in
                    // the map. A repeated name keeps its last value.
                    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                        stringMap.put(name, value);
                    }
                }
            }
            return stringMap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @param key 键的名字
     * @return String 如果找到返回键对应的值, 查找失败返回空
     */
    public static String getValue(String key) {
        return getValue(getAppHost(), key);
    }

    /**
     * 查找指定域名下的cookies
     */
    public static String getValue(String url, String key) {
        // The lookup is case-sensitive. It returns null for a missing key, when no cookies are
        // stored, or when either argument is empty.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(key)) {
            return null;
        }
        SimpleArrayMap<String, String> maps = getCookies(url);
        if (maps != null && !maps.isEmpty()) {
            return maps.get(key);
        }
        return null;
    }

    public static void removeCookies(ArrayMap<String, String> nameValueMap) {
        removeCookies(getAppHost(), nameValueMap);
    }

    /**
     * 删除指定cookies
     */
    public static void removeCookies(final String url, ArrayMap<String, String> nameValueMap) {
        // Only the map's keys are used to pick cookies; the values play no part.
        if (TextUtils.isEmpty(url) || nameValueMap == null || nameValueMap.isEmpty()) {
            return;
        }
        try {
            ArrayMap<String, String> maps = getCookies(url);
            // Nothing is written when the URL has no cookies at all. Otherwise every key in
            // nameValueMap is expired, whether or not it appears in the parsed map.
            if (maps == null || maps.isEmpty()) {
                return;
            }
            final CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(CordovaEx.getInstance().getApp());
            cookieSyncManager.startSync();
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            for (Map.Entry<String, String> entry : nameValueMap.entrySet()) {
                // Overwrites each named cookie with an empty value, Max-Age=0 and an Expires
                // attribute, which tells the cookie store to discard it.
                cookieManager.setCookie(url, entry.getKey() + "=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
            }
            flush(cookieManager, cookieSyncManager);
        } catch (Exception e) {

        }
    }

    /**
     * Third-party cookie acceptance is set per WebView and needs API level 21, as the annotation
     * marks.
     */
    @TargetApi(21)
    public static void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
        try {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, accept);
        } catch (Exception e) {

        }
    }

    public static void syncCookie(String key, String value) {
        syncCookie(getAppHost(), key, value);
    }

    /**
     * 设置cookie
     */
    public static void syncCookie(String url, String key, String value) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            Context context = CordovaEx.getInstance().getApp();
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
            cookieSyncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // Joins key and value as they are, so a null key or value becomes the text null. No
            // attributes such as path or expiry are added.
            cookieManager.setCookie(url, key + "=" + value);
            flush(cookieManager, cookieSyncManager);
        } catch (Exception e) {

        }
    }

    public static void syncCookies(String cookies) {
        syncCookies(getAppHost(), cookies);
    }

    public static void syncCookies(String url, String cookies) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(cookies)) {
            return;
        }
        try {
            // Splits on ';', so "a=1; b=2" sets "a=1" and " b=2" as separate setCookie calls for
            // the same URL.
            String[] eachCookie = cookies.split(";");
            Context context = CordovaEx.getInstance().getApp();
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
            cookieSyncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            for (String eachCook : eachCookie) {
                cookieManager.setCookie(url, eachCook);
            }
            flush(cookieManager, cookieSyncManager);
        } catch (Exception e) {

        }
    }

    public static void syncCookies(ArrayMap<String, String> nameValueMap) {
        syncCookies(getAppHost(), nameValueMap);
    }

    public static void syncCookies(String url, ArrayMap<String, String> nameValueMap) {
        if (TextUtils.isEmpty(url) || nameValueMap == null || nameValueMap.isEmpty()) {
            return;
        }
        try {
            Context context = CordovaEx.getInstance().getApp();
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
            cookieSyncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // Walks the ArrayMap by index without creating an iterator. Each pair is written as
            // its own name=value cookie.
            for (int i = 0; i < nameValueMap.size(); i++) {
                String name = nameValueMap.keyAt(i);
                String value = nameValueMap.valueAt(i);
                cookieManager.setCookie(url, name + "=" + value);
            }
            flush(cookieManager, cookieSyncManager);
        } catch (Exception e) {

        }
    }
}
