/*
 * Gives one embedded web view the setup CordovaActivity normally does, so plugins, preferences and
 * activity results work inside a host that is not a CordovaActivity. A static map ties each
 * started web view to its controller for lookup by plugins; init adds the entry and onDestroy
 * removes it. Subclasses supply createViews, and may swap the web view, engine or interface
 * through the make methods.
 */
package org.apache.cordova.browser.controller;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.browser.ui.IControllerView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What CordovaActivity does for a whole activity, for one web view inside any AppCompatActivity
 * (a fragment's page): reads config.xml, builds the web view, its engine and its own
 * CordovaInterface, and passes the host's lifecycle on to it.
 *
 * <p>The host calls init() once its views exist, then forwards onPause/onResume/onDestroy and
 * activity results. Plugins find the controller of their web view with {@link #of(CordovaWebView)}.
 */
public abstract class CordovaController {

    private static final String TAG = "CordovaController";
    /**
     * Every access locks the map because WeakHashMap is not synchronized.
     */
    private static final Map<CordovaWebView, CordovaController> CONTROLLERS = new WeakHashMap<>();

    protected final Activity mActivity;
    protected CordovaWebView appView;
    protected CordovaPreferences preferences;
    protected String launchUrl;
    protected ArrayList<PluginEntry> pluginEntries;
    protected CordovaInterfaceImpl cordovaInterface;
    /**
     * Passed to handlePause and handleResume; true keeps the page's JavaScript timers running
     * while the host is paused.
     */
    protected boolean keepRunning = true;
    private IControllerView controllerView;

    public CordovaController(@NonNull Activity activity) {
        mActivity = activity;
    }

    /**
     * The controller whose web view this is, or null (a CordovaActivity page, or none).
     */
    @Nullable
    public static CordovaController of(@Nullable CordovaWebView webView) {
        // A null web view gives null without touching the map.
        if (webView == null) {
            return null;
        }
        synchronized (CONTROLLERS) {
            return CONTROLLERS.get(webView);
        }
    }

    public Activity getActivity() {
        return mActivity;
    }

    public CordovaWebView getCordovaWebView() {
        return appView;
    }

    /**
     * The fragment or activity showing this controller's web view, or null.
     */
    @Nullable
    public IControllerView getControllerView() {
        return controllerView;
    }

    public void setControllerView(@Nullable IControllerView controllerView) {
        this.controllerView = controllerView;
    }

    /**
     * Builds the web view and starts its plugins; the views createViews needs must exist.
     */
    public void init() {
        // Config comes first because the engine is built from its preferences.
        loadConfig();
        cordovaInterface = makeCordovaInterface();
        appView = makeWebView();
        // createViews runs on the built but not yet started web view and may start it itself; init
        // is skipped then.
        createViews();
        if (!appView.isInitialized()) {
            appView.init(cordovaInterface, pluginEntries, preferences);
        }
        // Only after init does the web view have a plugin manager for the interface to hold.
        cordovaInterface.onCordovaInit(appView.getPluginManager());
        synchronized (CONTROLLERS) {
            // Registered last, so of() returns only controllers whose web view has started.
            CONTROLLERS.put(appView, this);
        }
    }

    protected void loadConfig() {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(mActivity);
        preferences = parser.getPreferences();
        // Intent extras go in as the preferences bundle, as CordovaActivity does, so a launch
        // intent can set preference values.
        preferences.setPreferencesBundle(mActivity.getIntent().getExtras());
        launchUrl = parser.getLaunchUrl();
        pluginEntries = parser.getPluginEntries();
    }

    protected CordovaWebView makeWebView() {
        return new CordovaWebViewImpl(makeWebViewEngine());
    }

    protected CordovaWebViewEngine makeWebViewEngine() {
        // The engine is chosen from preferences, the same call CordovaActivity uses.
        return CordovaWebViewImpl.createEngine(mActivity, preferences);
    }

    /**
     * The host activity must be an AppCompatActivity, as for CordovaActivity.
     */
    protected CordovaInterfaceImpl makeCordovaInterface() {
        // The cast fails with ClassCastException for any other activity; Cordova messages are
        // routed to this controller's onMessage.
        return new CordovaInterfaceImpl((AppCompatActivity) mActivity) {
            @Override
            public Object onMessage(String id, Object data) {
                return CordovaController.this.onMessage(id, data);
            }
        };
    }

    /**
     * Sets up the web view's views and settings, between making the web view and starting it.
     */
    protected abstract void createViews();

    public void loadUrl(String url) {
        if (appView == null) {
            // A host that has not called init gets it here on the first load.
            init();
        }
        // true recreates the plugins for a fresh start page; reload passes false and keeps them.
        appView.loadUrlIntoView(url, true);
    }

    /**
     * Loads the page now showing again; nothing before a page was loaded.
     */
    public void reload() {
        if (appView == null) {
            return;
        }
        String url = appView.getUrl();
        if (TextUtils.isEmpty(url) || "about:blank".equals(url)) {
            // An empty or about:blank page reloads the config.xml launch URL instead; with neither
            // set nothing happens.
            url = launchUrl;
        }
        if (!TextUtils.isEmpty(url)) {
            appView.loadUrlIntoView(url, false);
        }
    }

    /**
     * The host page became visible again; first is true only for its first resume.
     */
    public void onPageResume(boolean first) {
    }

    public void onPause() {
        if (appView != null) {
            // Each lifecycle call is ignored before init has built the web view.
            appView.handlePause(keepRunning);
        }
    }

    public void onResume() {
        if (appView != null) {
            appView.handleResume(keepRunning);
        }
    }

    public void onStart() {
        if (appView != null) {
            appView.handleStart();
        }
    }

    public void onStop() {
        if (appView != null) {
            appView.handleStop();
        }
    }

    public void onDestroy() {
        if (appView != null) {
            appView.handleDestroy();
            synchronized (CONTROLLERS) {
                // Removed so of() no longer returns a controller whose web view is destroyed.
                CONTROLLERS.remove(appView);
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results arriving before init are dropped because no interface exists yet.
        if (cordovaInterface != null) {
            cordovaInterface.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * The page failed to load (Cordova reports it through onMessage "onReceivedError").
     */
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        LOG.e(TAG, "onReceivedError " + errorCode + " " + description + " " + failingUrl);
    }

    /**
     * Messages Cordova sends to the host: "onReceivedError" (JSON errorCode, description, url)
     * and "exit" (navigator.app.exitApp), which closes the host activity.
     */
    public Object onMessage(String id, Object data) {
        if ("onReceivedError".equals(id) && data instanceof JSONObject) {
            JSONObject d = (JSONObject) data;
            try {
                // A report missing any of the three keys is logged, not passed on.
                onReceivedError(d.getInt("errorCode"), d.getString("description"), d.getString("url"));
            } catch (JSONException e) {
                LOG.e(TAG, "onReceivedError", e);
            }
        } else if ("exit".equals(id)) {
            mActivity.finish();
        }
        // Every id, handled or not, gets null back.
        return null;
    }
}
