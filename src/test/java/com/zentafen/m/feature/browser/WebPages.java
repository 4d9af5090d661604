/*
 * Test helpers that play the web engine's part around a Robolectric WebView. A test loads or taps
 * a URL, then calls deliver or fail, which fetch that URL over real HTTP or report an error, and
 * replay the client callbacks in page-load order. The main looper is idled after each group so
 * posted work runs. The shadow's last loaded URL is the state they share, so tap or loadUrl must
 * come before deliver.
 */
package com.zentafen.m.feature.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/**
 * What the web engine does that Robolectric's WebView does not: fetches the page the app asked
 * for and reports it to the app's clients (started, title, finished, error), asks the client
 * before following a link, and calls bridges on its own thread.
 */
final class WebPages {
    private WebPages() {
    }

    /** Opens url from a plain screen through UrlRouter and gives the intent it started. */
    static Intent route(String url) {
        // A bare activity set up only to start from; the started intent is read back from its
        // shadow, or null if UrlRouter started nothing.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        com.zentafen.app.util.UrlRouter.openUrl(launcher, url);
        idle();
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Loads the web view's last requested URL from the stand-in; returns the HTTP status. */
    static int deliver(WebView webView) throws Exception {
        ShadowWebView shadow = shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
        // getResponseCode sends the request, so the status is known before the client hears the
        // page started.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int status = connection.getResponseCode();
        shadow.getWebViewClient().onPageStarted(webView, url, null);
        idle();
        // Bodies of 4xx and 5xx answers come from the error stream, as getInputStream throws for
        // them; the status is still returned.
        String html = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
        shadow.pushEntryToHistory(url);
        // Non-greedy and DOTALL, so the first title wins even across line breaks: "<title>\n Home
        // \n</title>" reports "Home".
        Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(html);
        // Only the chrome client is null-checked; the web view client is called unchecked, so one
        // must be set before deliver or fail.
        if (title.find() && shadow.getWebChromeClient() != null) {
            shadow.getWebChromeClient().onReceivedTitle(webView, title.group(1).trim());
        }
        if (shadow.getWebChromeClient() != null) {
            shadow.getWebChromeClient().onProgressChanged(webView, 100);
        }
        shadow.getWebViewClient().onPageFinished(webView, url);
        idle();
        return status;
    }

    /** The engine could not reach the last requested URL (e.g. the device is offline). */
    static void fail(WebView webView, int errorCode) {
        ShadowWebView shadow = shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
        shadow.getWebViewClient().onPageStarted(webView, url, null);
        shadow.getWebViewClient().onReceivedError(webView, errorCode, "net::ERR", url);
        idle();
    }

    /** The user taps a link to url: true when the app took the navigation over. */
    static boolean tap(WebView webView, String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Built as a gesture and not a redirect, as a user tap is.
        boolean overridden = client.shouldOverrideUrlLoading(webView, request(url, false));
        if (!overridden) {
            // Only a navigation the client let through becomes the last loaded URL, the one
            // deliver fetches next.
            webView.loadUrl(url);
        }
        idle();
        return overridden;
    }

    static WebResourceRequest request(String url, boolean redirect) {
        Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return redirect; }
            // A redirect is reported without a gesture, anything else with one.
            public boolean hasGesture() { return !redirect; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Calls a bridge method the way a page does: on the engine's own thread. */
    static <T> T bridge(Callable<T> call) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                // The value and any thrown error share one reference and are told apart after the
                // join by instanceof.
                result.set(call.call());
            } catch (Throwable e) {
                result.set(e);
            }
        }, "JavaBridge");
        thread.start();
        // Waits at most 5 s; if the call has not ended by then, the result read below is still
        // null.
        thread.join(5000);
        idle();
        if (result.get() instanceof Throwable) {
            throw new AssertionError((Throwable) result.get());
        }
        @SuppressWarnings("unchecked") T value = (T) result.get();
        return value;
    }

    /** The script last run in the page through a javascript: URL. */
    static String lastJavascript(WebView webView) {
        // The cast needs the web view's shadow to be EngineWebViewShadow; any other shadow throws.
        return ((EngineWebViewShadow) org.robolectric.shadow.api.Shadow.extract(webView)).lastJavascript;
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // No stream, as when an error answer has no body, reads as the empty string.
        if (in == null) {
            return "";
        }
        byte[] buf = new byte[4096];
        // Reads to end of stream in 4 KiB chunks and decodes the whole body at once, so UTF-8
        // characters split across chunks stay intact.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until check gives true or 5 s pass. */
    static boolean waitFor(Callable<Boolean> check) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Gives false instead of failing; the check runs once more after the deadline, so a
        // condition met during the last sleep still counts.
        while (System.currentTimeMillis() < end) {
            idle();
            if (Boolean.TRUE.equals(check.call())) {
                return true;
            }
            Thread.sleep(20);
        }
        idle();
        return Boolean.TRUE.equals(check.call());
    }
}
