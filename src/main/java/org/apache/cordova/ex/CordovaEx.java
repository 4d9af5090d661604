/*
 * Eager singleton reached through getInstance. Each getter reads its value afresh on every call
 * and none is cached here. Only cordovaJs is stored, and it is volatile, so a value written by one
 * thread is seen by the others.
 */
package org.apache.cordova.ex;

import android.content.Context;

import com.calneno.common.util.AppContextHolder;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.network.NetworkConfig;

import org.apache.cordova.util.AppUrlUtils;

/**
 * The app-wide settings the project's Cordova layer reads: the application context, the name of
 * the query parameter that carries page flags, the site whose cookies the web pages share, the
 * web views' user agent, and the cordova.js text once it has been read from the assets.
 *
 * <p>Each value comes from the app's own configuration.
 */
public class CordovaEx {

    private static final CordovaEx INSTANCE = new CordovaEx();

    /** The text of assets/www/cordova.js, kept after the first read (see CordovaUtils). */
    public volatile String cordovaJs;

    private CordovaEx() {
    }

    public static CordovaEx getInstance() {
        return INSTANCE;
    }

    public Context getApp() {
        return AppContextHolder.getContext();
    }

    /**
     * The query parameter whose value holds the page flags, e.g. ZZCAppArg=nohistory,topbar_hidden.
     */
    public String getZZCAppArg() {
        return AppUrlUtils.ZZC_APP_ARG;
    }

    /**
     * The site (scheme and host) the web pages' cookies belong to: the mobile site of the current
     * environment.
     */
    public String getAppHost() {
        return NetworkConfig.getMobileUrl(false);
    }

    /**
     * The user agent of the app's web views: the system one with the app's mark, the same one
     * BrowserActivity sets.
     */
    public String getUserAgent() {
        MainApplication application = MainApplication.getInstance();
        // Before MainApplication has an instance, this falls back to the JVM's http.agent
        // property, or to an empty string when that property is unset.
        return application != null ? application.getUserAgent(null) : System.getProperty("http.agent", "");
    }
}
