/*
 * Drives a Cordova page from the page's side through the WebView's prompt bridge. attach feeds the
 * client the load callbacks, then gets the bridge secret with "gap_init:0". exec sends each
 * plug-in call as a prompt whose default value is the header and whose message is the arguments.
 * Every prompt answer and every poll is decoded into received, which results, last, await and
 * answer filter by callback id. Pages made by open are kept in OPENED until closeAll destroys
 * their activities.
 */
package org.apache.cordova.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.zentafen.m.feature.browser.BrowserActivity;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A web page shown in BrowserActivity, seen from the page's side: it loads (the WebView's client
 * callbacks), enables Cordova's bridge as cordova.js does (prompt "gap_init:0", polling mode) and
 * calls plug-ins as cordova.exec does (prompt "gap:[secret,service,action,callbackId]" with the
 * arguments as the message). What the page receives is decoded from the bridge's answers and
 * polls ("gap_poll:"); DOM events are the scripts the app evaluates in the WebView.
 */
final class Page {
    /** One message the page received for a callback. */
    static final class Result {
        final String callbackId;
        final boolean ok;
        final boolean keep;
        /**
         * The PluginResult status number sent by the plug-in, e.g. 1 for a plain success.
         */
        final int status;
        /**
         * For string results, the leading "s" type mark has already been removed; other payloads
         * are kept as sent.
         */
        final String payload;

        Result(String callbackId, boolean ok, boolean keep, int status, String payload) {
            this.callbackId = callbackId;
            this.ok = ok;
            this.keep = keep;
            this.status = status;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return callbackId + (ok ? " ok " : " fail ") + status + (keep ? " keep " : " ") + payload;
        }
    }

    /**
     * Static, so it spans tests until closeAll clears it.
     */
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    final Activity activity;
    /** The BrowserActivity's controller for pages opened with open(), else null. */
    ActivityController<BrowserActivity> controller;
    final CordovaWebView cordovaWebView;
    final SystemWebView webView;
    /**
     * Only its origin is passed with each prompt.
     */
    private final String url;
    /**
     * Holds every decoded message for every callback id, oldest first; nothing is ever removed.
     */
    private final List<Result> received = new ArrayList<>();
    /**
     * Filled from the gap_init answer in attach; call parses it with Integer.parseInt, so that
     * answer must be a number.
     */
    private String secret = "";
    /**
     * Makes ids unique per page, e.g. the first two toast calls get "ToastPlugin1" and
     * "ToastPlugin2".
     */
    private int nextId;

    private Page(Activity activity, CordovaWebView cordovaWebView, String url) {
        this.activity = activity;
        this.url = url;
        this.cordovaWebView = cordovaWebView;
        this.webView = (SystemWebView) cordovaWebView.getView();
    }

    /** Opens url in BrowserActivity as UrlRouter does, and lets the page load and init cordova.js. */
    static Page open(String url) {
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class,
                BrowserActivity.getIntent(RuntimeEnvironment.getApplication(), url)).setup();
        // The activity keeps its Cordova view in a field named appView, read here by reflection.
        Page page = attach(controller.get(), ReflectionHelpers.getField(controller.get(), "appView"), url);
        page.controller = controller;
        OPENED.add(controller);
        return page;
    }

    /** The page url loading in the given Cordova web view of activity. */
    static Page attach(Activity activity, CordovaWebView cordovaWebView, String url) {
        Page page = new Page(activity, cordovaWebView, url);
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // Nothing really loads under Robolectric, so the client's start and finish callbacks are
        // called directly, then posted work is run.
        client.onPageStarted(page.webView, url, null);
        client.onPageFinished(page.webView, url);
        idle();
        // the loaded page is the WebView's url (Robolectric's would be the last javascript: loaded)
        shadowOf(page.webView).pushEntryToHistory(url);
        // Must come after the load callbacks, because the bridge answers with the secret once the
        // page has loaded.
        page.secret = page.prompt("", "gap_init:0");
        return page;
    }

    /**
     * Destroys the activities opened here, so their plug-ins leave EventBus before the next test.
     */
    static void closeAll() {
        for (ActivityController<?> c : OPENED) {
            // A test may already have destroyed its activity, as RentCarPopupTest does; destroying
            // it twice is avoided.
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        OPENED.clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** cordova.exec(success, fail, service, action, args): returns the call's callback id. */
    String exec(String service, String action, Object... args) {
        String callbackId = service + (++nextId);
        call(callbackId, service, action, args);
        return callbackId;
    }

    /** cordova.exec(null, null, service, action, args): a call without callbacks. */
    void execNoCallback(String service, String action, Object... args) {
        call("INVALID", service, action, args);
    }

    private void call(String callbackId, String service, String action, Object... args) {
        // Builds a header such as [secret,"ToastPlugin","base_toast","ToastPlugin1"], with the
        // secret as a JSON number.
        String head = new JSONArray(Arrays.asList(Integer.parseInt(secret), service, action, callbackId)).toString();
        // The prompt's answer can already carry the call's result, so it is decoded at once; the
        // idle then runs anything the plug-in posted.
        decode(prompt(new JSONArray(Arrays.asList(args)).toString(), "gap:" + head));
        idle();
    }

    /** Every message the page has received for callbackId so far, oldest first. */
    List<Result> results(String callbackId) {
        // Polls first, so messages queued since the last call are counted.
        poll();
        List<Result> list = new ArrayList<>();
        for (Result r : received) {
            if (r.callbackId.equals(callbackId)) {
                list.add(r);
            }
        }
        return list;
    }

    /** The latest message for callbackId, or null. */
    @Nullable
    Result last(String callbackId) {
        List<Result> list = results(callbackId);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** Waits (running the main looper) until callbackId has received count messages. */
    List<Result> await(String callbackId, int count) throws InterruptedException {
        // After ten seconds it returns whatever has arrived, which may be fewer than count, so
        // callers check the size.
        long end = System.currentTimeMillis() + 10000;
        while (results(callbackId).size() < count && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        return results(callbackId);
    }

    /** The data of the latest message for callbackId, a plug-in's JSON answer. */
    org.json.JSONObject answer(String callbackId) throws org.json.JSONException {
        Result r = last(callbackId);
        // The payload must be JSON object text; a string payload would make the constructor throw.
        return r == null ? null : new org.json.JSONObject(r.payload);
    }

    /** The latest script the app ran in the page (DOM events), or null. */
    String lastScript() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    void poll() {
        String more;
        do {
            more = prompt("0", "gap_poll:" + secret);
            decode(more);
        } while (more.endsWith("*"));
    }

    private String prompt(String message, String defaultValue) {
        String[] answer = new String[1];
        // If the chrome client never confirms, answer[0] stays null and the caller gets "".
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        chrome.onJsPrompt(webView, originOf(url), message, defaultValue, result);
        return answer[0] == null ? "" : answer[0];
    }

    private static String originOf(String url) {
        int slash = url.indexOf('/', url.indexOf("//") + 2);
        return slash < 0 ? url : url.substring(0, slash);
    }

    /** NativeToJsMessageQueue's encoding: "len msg" frames; msg "S|F keep status id payload". */
    private void decode(String encoded) {
        int i = 0;
        // A "*" ends the frames: it is the more-waiting mark, not a message.
        while (i < encoded.length() && encoded.charAt(i) != '*') {
            int space = encoded.indexOf(' ', i);
            int length = Integer.parseInt(encoded.substring(i, space));
            String msg = encoded.substring(space + 1, space + 1 + length);
            // The index moves past the frame before the kind check, so skipped frames do not stall
            // the loop.
            i = space + 1 + length;
            char kind = msg.charAt(0);
            if (kind != 'S' && kind != 'F') {
                // Frames other than success or failure results, such as scripts, are not recorded.
                continue;
            }
            // For the frame "15 S11 Tabbar3 shi", msg is "S11 Tabbar3 shi": kind S, keep '1',
            // status 1, id "Tabbar3", and payload "shi", which is stored as "hi".
            int afterStatus = msg.indexOf(' ', 2);
            int afterId = msg.indexOf(' ', afterStatus + 1);
            String payload = msg.substring(afterId + 1);
            received.add(new Result(msg.substring(afterStatus + 1, afterId), kind == 'S', msg.charAt(1) == '1',
                    Integer.parseInt(msg.substring(2, afterStatus)), payload.startsWith("s") ? payload.substring(1) : payload));
        }
    }
}
