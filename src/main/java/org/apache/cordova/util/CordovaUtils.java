/*
 * Serves the bundled cordova.js asset to the WebView, either as a string cached on CordovaEx or as
 * an intercepted WebResourceResponse. getCordovaResponse checks whether a requested URL names
 * cordova.js, opens the asset through getCordovaJsInputStream and adds a CORS header that allows
 * any origin. getCordovaJsString reads the asset once through getCordovaJsStringFromStream and
 * stores the text in CordovaEx's cordovaJs field for later calls. The deprecated methods return
 * false and do nothing else.
 */
package org.apache.cordova.util;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.cordova.ex.CordovaEx;

@SuppressWarnings("unused")
public class CordovaUtils {
    /**
     * The path is relative to the app's assets folder and is opened through AssetManager.
     */
    private final static String CORDOVA_JS_ASSETS_PATH = "www/cordova.js";

    @Deprecated
    public static boolean cordovaJsShouldUpdate() {
        return false;
    }

    public static InputStream getCordovaJsInputStream(Context context) throws IOException {
        return context.getAssets().open(CORDOVA_JS_ASSETS_PATH);
    }

    private static WebResourceResponse getCordovaJsResponse(Context context) throws IOException {
        InputStream inputStream = getCordovaJsInputStream(context);
        if (inputStream != null) {
            return new WebResourceResponse("application/x-javascript", "UTF-8", inputStream);
        }
        return null;
    }

    /**
     * An empty string is never treated as a cached value, so a failed read is tried again on the
     * next call.
     */
    public static String getCordovaJsString(Context context) {
        String stream = CordovaEx.getInstance().cordovaJs;
        if (TextUtils.isEmpty(stream)) {
            stream = getCordovaJsStringFromStream(context);
            CordovaEx.getInstance().cordovaJs = stream;
        }
        return stream;
    }

    public static String getCordovaJsStringFromStream(Context context) {
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            inputStream = getCordovaJsInputStream(context);
            outputStream = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int len = 0;
            // Copies 1 KB chunks until read returns -1 at the end of the stream. toString then
            // decodes the bytes with the platform default charset.
            while ((len = inputStream.read(data)) > 0) {
                outputStream.write(data, 0, len);
            }
            outputStream.flush();
            return outputStream.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an IOException, so callers get an empty string rather than null.
        return "";
    }

    public static WebResourceResponse getCordovaResponse(@NonNull Context context, @NonNull String url) {
        try {
            WebResourceResponse resourceResponse = null;
            // Only URLs that match cordova.js get a response. For any other URL null is returned,
            // and the WebView then loads the URL normally.
            if (isCordovaJs(url)) {
                resourceResponse = getCordovaJsResponse(context);
            }
            if (resourceResponse != null) {
                Map<String, String> stringStringMap = new ArrayMap<>();
                // Lets pages from any origin read the script.
                stringStringMap.put("Access-Control-Allow-Origin", "*");
                resourceResponse.setResponseHeaders(stringStringMap);
            }
            return resourceResponse;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static boolean isCordovaJs(String url) {
        return url.matches(".*cordova\\.js.*");
    }

    /**
     * This test is looser than isCordovaJs: any URL containing "cordova", such as one ending in
     * cordova_plugins.js, returns true. A null or empty URL returns false.
     */
    public static boolean isCordovaNeed(String url) {
        if (TextUtils.isEmpty(url) || !url.contains("cordova")) {
            return false;
        }
        return true;
    }

    @Deprecated
    public static boolean saveCordovaJsString(String stringBuffer) {
        return false;
    }
}
