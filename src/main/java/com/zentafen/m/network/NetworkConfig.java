/*
 * Picks the hosts and base URLs for the app's requests from two preference values, the environment
 * name and a custom host, both read anew on each call. Preset hosts are chosen by environment
 * index. The custom environment derives every host from the one custom value and prefixes http
 * when no scheme is typed. The static interceptor applies the same choice to each OkHttp request
 * by rewriting its scheme, host and port.
 */
package com.zentafen.m.network;

import android.net.Uri;
import android.text.TextUtils;

import com.calneno.common.util.SpUtil;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;

/**
 * Where the app's requests go. Three environments: production, test (the second preset host) and
 * custom, where every host is replaced by the custom host typed on the test page (or set by a
 * test), for example the local stand-in server "http://127.0.0.1:8080". The choice is kept in
 * preferences and read on every call, so a switch applies to the next request.
 */
public class NetworkConfig {

    public static final String ENV_PRODUCTION = "production";
    public static final String ENV_TEST = "test";
    public static final String ENV_CUSTOM = "custom";

    /**
     * Index i of envNames is the environment of hostList[i]; the custom environment, last, has
     * no preset host.
     */
    public static final String[] envNames = {ENV_PRODUCTION, ENV_TEST, ENV_CUSTOM};
    /** Main site hosts of production and test. */
    public static final String[] hostList = {"www.carhire.example", "www.carhire-test.example"};
    /** Mobile site hosts, in the same order. */
    private static final String[] mobileHostList = {"m.carhire.example", "m.carhire-test.example"};

    private static final String KEY_ENV = "network_env";
    private static final String KEY_CUSTOM_HOST = "network_custom_host";

    private static final Interceptor HOST_INTERCEPTOR = NetworkConfig::redirectToCustomHost;

    /**
     * Normalises the stored name to one of envNames ignoring case, so "TEST" reads as "test";
     * anything unknown, including a value setEnv stored unchecked, falls back to production.
     */
    public static String getCurrentEnv() {
        String env = SpUtil.getString(KEY_ENV, ENV_PRODUCTION);
        for (String name : envNames) {
            if (name.equalsIgnoreCase(env)) {
                return name;
            }
        }
        return ENV_PRODUCTION;
    }

    public static void setEnv(String env) {
        SpUtil.putString(KEY_ENV, env);
    }

    public static boolean isCustomEnv(String env) {
        return ENV_CUSTOM.equalsIgnoreCase(env);
    }

    public static boolean isProduction() {
        return ENV_PRODUCTION.equals(getCurrentEnv());
    }

    public static boolean isSecondHostSelected() {
        return ENV_TEST.equals(getCurrentEnv());
    }

    /** True only when the custom environment is chosen and a custom host is set. */
    public static boolean isCustomHostSelected() {
        // A custom environment with an empty host therefore behaves as production everywhere
        // below, since isSecondHostSelected is false and index 0 is used.
        return ENV_CUSTOM.equals(getCurrentEnv()) && !TextUtils.isEmpty(getCustomHost());
    }

    /** As typed: "host[:port]" or with a scheme, "http://127.0.0.1:8080". Empty when unset. */
    public static String getCustomHost() {
        return SpUtil.getString(KEY_CUSTOM_HOST, "");
    }

    public static void setCustomHost(String host) {
        // Trimmed on store and null saved as empty, so the isEmpty check above treats an all-blank
        // entry as unset.
        SpUtil.putString(KEY_CUSTOM_HOST, host == null ? "" : host.trim());
    }

    /** The main site's host (with port when the custom host has one). */
    public static String getCurrentHost() {
        if (isCustomHostSelected()) {
            return customBase().getAuthority();
        }
        return hostList[isSecondHostSelected() ? 1 : 0];
    }

    /** The main site, scheme and host, no trailing slash: the base of the app's API paths. */
    public static String getBaseUrl() {
        if (isCustomHostSelected()) {
            return toBaseUrl(customBase());
        }
        return "https://" + getCurrentHost();
    }

    /** The mobile site's host in the current environment. */
    public static String getMobileHost() {
        if (isCustomHostSelected()) {
            return customBase().getAuthority();
        }
        return mobileHostList[isSecondHostSelected() ? 1 : 0];
    }

    /**
     * The mobile site, no trailing slash.
     *
     * @param production the production site whatever the environment (links shared outside)
     */
    public static String getMobileUrl(boolean production) {
        if (production) {
            // Always the first mobile host, whatever the environment or custom host.
            return "https://" + mobileHostList[0];
        }
        if (isCustomHostSelected()) {
            return toBaseUrl(customBase());
        }
        return "https://" + getMobileHost();
    }

    /**
     * For the app's OkHttp client: in the custom environment every request is sent to the custom
     * host instead (same path and query), so hosts written into the code are never called there.
     */
    public static Interceptor getHostInterceptor() {
        return HOST_INTERCEPTOR;
    }

    private static okhttp3.Response redirectToCustomHost(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        if (isCustomHostSelected()) {
            HttpUrl target = HttpUrl.parse(getBaseUrl());
            HttpUrl url = request.url();
            // Rewrites only when host or port differ, and OkHttp reports the scheme's default port
            // when none is given; a request to a preset host on port 443 with custom "myhost:8080"
            // becomes scheme http, host myhost, port 8080, with path and query kept. An unparsable
            // base makes parse return null and leaves the request unchanged.
            if (target != null && !(url.host().equalsIgnoreCase(target.host()) && url.port() == target.port())) {
                HttpUrl redirected = url.newBuilder()
                        .scheme(target.scheme())
                        .host(target.host())
                        .port(target.port())
                        .build();
                request = request.newBuilder().url(redirected).build();
            }
        }
        return chain.proceed(request);
    }

    private static Uri customBase() {
        String host = getCustomHost();
        // A typed "myhost:8080" has no scheme, so http is assumed; otherwise Uri.parse would read
        // "myhost" as the scheme.
        if (!host.contains("://")) {
            host = "http://" + host;
        }
        return Uri.parse(host);
    }

    /**
     * Keeps only scheme and authority, so a path typed after the custom host is dropped.
     */
    private static String toBaseUrl(Uri uri) {
        return uri.getScheme() + "://" + uri.getAuthority();
    }
}
