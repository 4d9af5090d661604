/*
 * Runs JavaScript in a WebView by loading a javascript: URL, and guards each call so it runs only
 * when its target exists on the page. jsEvent turns a dotted function name into a chain of
 * existence checks, quotes and escapes the string argument, and passes both to loadJavascript.
 * loadJavascript joins its parts with && through buildJavascriptForLoadUrl and loads the result on
 * the UI thread.
 */
package org.apache.cordova.util;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

/**
 * Android与Web交互的JS工具类
 */
@SuppressWarnings("unused")
public class JSUtils {

    protected static final String TAG = "JSUtils";

    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '%': sb.append("\\u0025"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Joins the parts with &&, so ("window.f", "f('x');") gives "javascript:window.f && f('x');".
     * The call then runs only if every earlier part is truthy. A null or empty argument list gives
     * null.
     */
    public static String buildJavascriptForLoadUrl(String... params) {
        if (params == null || params.length == 0) {
            return null;
        }
        StringBuffer sb = new StringBuffer(
                "javascript:");
        for (int i = 0; i < params.length; i++) {
            // 循环拼接
            sb.append(params[i]);
            if (i < params.length - 1)
                sb.append(" && ");

        }

        return sb.toString();
    }

    public static void jsEvent(WebView webView, String functionName, String params, String code) {
        String checkName = "window." + functionName;
        if (functionName.contains(".")) {
            // test.templet.jsEvent
            String[] functionNames = functionName.split("\\.");
            // For "test.templet.jsEvent" this builds "window.test && test.templet &&
            // test.templet.jsEvent". Each level is checked before the next one is read, so a
            // missing object short-circuits the chain instead of throwing.
            StringBuilder checkStringBuilder = new StringBuilder("window." + functionNames[0]);
            for (int i = 1; i < functionNames.length; i++) {
                StringBuilder stringBuilder = new StringBuilder(" && ");
                for (int j = 0; j < i; j++) {
                    stringBuilder.append(functionNames[j]).append(".");
                }
                checkStringBuilder.append(stringBuilder).append(functionNames[i]);
            }

            checkName = checkStringBuilder.toString();
        }

        // With no code, the function gets one quoted argument. Otherwise code is appended
        // unescaped as a second argument, as in f('p', {a:1}). A null params appears as 'null'
        // because append writes the text null.
        if (TextUtils.isEmpty(code)) {
            StringBuilder stringBuilder = new StringBuilder(functionName)
                    .append("('")
                    .append(escapeJsString(params))
                    .append("');");

            loadJavascript(webView, checkName, stringBuilder.toString());
        } else {
            StringBuilder stringBuilder = new StringBuilder(functionName)
                    .append("('")
                    .append(escapeJsString(params))
                    .append("', ")
                    .append(code)
                    .append(");");

            loadJavascript(webView, checkName, stringBuilder.toString());

        }
    }

    public static void loadJavascript(final WebView webView, String... params) {
        if (webView == null) {
            return;
        }
        final String javascript = buildJavascriptForLoadUrl(params);
        if (TextUtils.isEmpty(javascript)) {
            return;
        }
        // loadUrl must run on the UI thread. Off that thread the call is posted through the owning
        // Activity, and when the WebView's context is not an Activity nothing runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.loadUrl(javascript);
        } else if (webView.getContext() instanceof Activity) {
            Activity activity = (Activity) webView.getContext();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(javascript);
                }
            });
        }
    }

}
