/*
 * Copies a signed-in account's cookie name-value pairs into the WebView CookieManager for each
 * host in an ordered host set, and later overwrites the same names with expired empty values. save
 * first fills missing account cookies from the store for the sign-in URL, then merges the request
 * host into the account's host list and writes. clear relies on that stored list, because it has
 * no URL. Both write each cookie for https and http on every host, then flush, and they swallow
 * runtime failures from the cookie store.
 */
package com.zentafen.app.util;

import android.text.TextUtils;
import android.webkit.CookieManager;

import androidx.collection.ArrayMap;

import com.zentafen.m.model.Account;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import okhttp3.HttpUrl;

/**
 * Puts a signed-in account's cookies into the WebView cookie store (which the app's HTTP client
 * shares), for the host the sign-in request went to and every host in the account's cookie host
 * list, so web pages see the same session as the app. clear expires them at sign-out.
 */
public class AccountSaver {

    private AccountSaver() {
    }

    /**
     * @param url     the sign-in request's URL (may be null)
     * @param account the account from the sign-in response. Without cookies of its own it takes
     *                the ones the response set for url, e.g. the sso token.
     */
    public static void save(HttpUrl url, Account account) {
        if (account == null) {
            return;
        }
        // Makes sure the account carries an action id before it is stored.
        account.getUserActionId();
        ArrayMap<String, String> cookies = account.getCookies();
        // The account's own cookies win; the store is read only when they are missing or empty.
        if ((cookies == null || cookies.isEmpty()) && url != null) {
            account.setCookies(readCookies(url.toString()));
            cookies = account.getCookies();
        }
        // With no cookies anywhere, nothing is written and the account's host list is left
        // unchanged.
        if (cookies == null || cookies.isEmpty()) {
            return;
        }
        // The request host joins the account's host list, so clear finds it after a restart.
        Set<String> hosts = cookieHosts(url, account);
        account.setCookieHosts(new ArrayList<>(hosts));
        writeCookies(hosts, cookies, false);
    }

    /**
     * Expires every cookie of the account on the hosts it was saved to.
     */
    public static void clear(Account account) {
        if (account == null) {
            return;
        }
        ArrayMap<String, String> cookies = account.getCookies();
        if (cookies == null || cookies.isEmpty()) {
            return;
        }
        // Passing no URL limits expiry to the saved hosts, which already include the sign-in host
        // added by save.
        writeCookies(cookieHosts(null, account), cookies, true);
    }

    /**
     * A new random id (32 hex characters) for one signed-in user's actions.
     */
    public static String createUserActionId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void writeCookies(Set<String> hosts, ArrayMap<String, String> cookies, boolean expire) {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            for (String host : hosts) {
                // Each cookie is set on both schemes of the host with path /, so both http and
                // https pages of that host receive it.
                for (String cookieUrl : new String[]{"https://" + host, "http://" + host}) {
                    for (int i = 0; i < cookies.size(); i++) {
                        // Expiry keeps the name but sends an empty value and a date in the past,
                        // which makes the store drop the cookie.
                        String value = expire ? "" : cookies.valueAt(i);
                        String cookie = cookies.keyAt(i) + "=" + value + "; path=/";
                        if (expire) {
                            cookie += "; expires=Thu, 01 Jan 1970 00:00:00 GMT";
                        }
                        cookieManager.setCookie(cookieUrl, cookie);
                    }
                }
            }
            // flush writes the store to disk, so the change survives the process being killed.
            cookieManager.flush();
        } catch (RuntimeException ignored) {
            // No WebView provider on this device: only the app's own copy of the account remains.
        }
    }

    /**
     * Parses the Cookie header returned for url. For example, "sid=a=b; lang=" becomes {sid:
     * "a=b"}, because splitting at the first '=' keeps any later ones in the value, and pairs with
     * an empty name or value are dropped. Any runtime failure returns whatever was parsed so far,
     * at worst an empty map.
     */
    private static ArrayMap<String, String> readCookies(String url) {
        ArrayMap<String, String> cookies = new ArrayMap<>();
        try {
            String header = CookieManager.getInstance().getCookie(url);
            if (!TextUtils.isEmpty(header)) {
                for (String part : header.split(";")) {
                    String[] nameValue = part.trim().split("=", 2);
                    if (nameValue.length == 2 && !nameValue[0].isEmpty() && !nameValue[1].isEmpty()) {
                        cookies.put(nameValue[0], nameValue[1]);
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
        return cookies;
    }

    /**
     * The request host (with its port, if any) first, then the account's hosts, without leading
     * dots or duplicates.
     */
    private static Set<String> cookieHosts(HttpUrl url, Account account) {
        Set<String> hosts = new LinkedHashSet<>();
        if (url != null) {
            int port = url.port();
            // A non-default port stays in the host: https on 8443 gives "host:8443", while https
            // on 443 gives "host".
            hosts.add(port == HttpUrl.defaultPort(url.scheme()) ? url.host() : url.host() + ":" + port);
        }
        List<String> accountHosts = account.getCookieHosts();
        if (accountHosts != null) {
            for (String host : accountHosts) {
                if (TextUtils.isEmpty(host)) {
                    continue;
                }
                String h = host.trim();
                // A cookie domain such as "..host" becomes "host", and entries that are blank
                // after trimming are skipped. The LinkedHashSet keeps the request host first and
                // drops repeats.
                while (h.startsWith(".")) {
                    h = h.substring(1);
                }
                if (!h.isEmpty()) {
                    hosts.add(h);
                }
            }
        }
        return hosts;
    }
}
