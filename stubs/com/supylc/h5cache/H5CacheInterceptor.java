/*
 * Stand-in for the H5 resource cache library com.supylc.h5cache (not published on Maven Central):
 * serves a web view's sub-resources (scripts, styles, images) that the installed rules list from
 * a disk cache, fetching and storing them on the first request. Page documents, non-GET requests
 * and anything unlisted go to the network as usual (intercept returns null).
 */
package com.supylc.h5cache;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class H5CacheInterceptor {

    private static final String TYPE_SUFFIX = ".type";

    private final String userAgent;
    private volatile String pageUrl;

    H5CacheInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * The page the coming requests belong to (sent as their Referer).
     */
    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    /**
     * The cached (or just fetched and cached) resource, or null to let the web view load it.
     * Runs on the web view's request thread.
     */
    public WebResourceResponse intercept(WebResourceRequest request) {
        H5CacheConfig config = H5CacheConfig.getInstance();
        if (config == null || config.rules == null || request == null || request.isForMainFrame()
                || !"GET".equalsIgnoreCase(request.getMethod())) {
            return null;
        }
        Uri uri = request.getUrl();
        String scheme = uri.getScheme();
        String url = uri.toString();
        if (!("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) || !config.rules.shouldCache(url)) {
            return null;
        }
        try {
            String key = md5(url);
            File data = new File(config.cacheDir, key);
            File type = new File(config.cacheDir, key + TYPE_SUFFIX);
            int expireSeconds = config.rules.expireSeconds();
            boolean fresh = data.isFile() && type.isFile()
                    && (expireSeconds <= 0 || System.currentTimeMillis() - data.lastModified() < expireSeconds * 1000L);
            if (!fresh && !fetch(config, request, url, data, type)) {
                return null;
            }
            return respond(data, readText(type));
        } catch (Exception e) {
            H5CacheConfig.log("intercept failed for " + url + ": " + e);
            return null;
        }
    }

    private boolean fetch(H5CacheConfig config, WebResourceRequest request, String url, File data, File type) throws IOException {
        Request.Builder builder = new Request.Builder().url(url).get();
        Map<String, String> headers = request.getRequestHeaders();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getKey() != null && header.getValue() != null && !"Range".equalsIgnoreCase(header.getKey())) {
                    builder.header(header.getKey(), header.getValue());
                }
            }
        }
        if (userAgent != null) {
            builder.header("User-Agent", userAgent);
        }
        String referer = pageUrl;
        if (referer != null) {
            builder.header("Referer", referer);
        }
        try (Response response = config.client.newCall(builder.build()).execute()) {
            ResponseBody body = response.body();
            if (response.code() != 200 || body == null) {
                return false;
            }
            //noinspection ResultOfMethodCallIgnored
            config.cacheDir.mkdirs();
            File temp = new File(config.cacheDir, data.getName() + ".tmp");
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            String contentType = response.header("Content-Type", "application/octet-stream");
            writeText(type, contentType);
            if (!temp.renameTo(data)) {
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
                return false;
            }
            H5CacheConfig.log("cached " + url);
            trim(config);
            return true;
        }
    }

    private static WebResourceResponse respond(File data, String contentType) throws IOException {
        String mime = contentType;
        String encoding = null;
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            mime = contentType.substring(0, semicolon).trim();
            int charset = contentType.toLowerCase().indexOf("charset=", semicolon);
            if (charset >= 0) {
                encoding = contentType.substring(charset + 8).trim();
            }
        }
        WebResourceResponse response = new WebResourceResponse(mime, encoding, new FileInputStream(data));
        Map<String, String> headers = new HashMap<>();
        headers.put("Access-Control-Allow-Origin", "*");
        response.setResponseHeaders(headers);
        return response;
    }

    /**
     * Deletes the least recently written files until the cache fits its disk limit.
     */
    private static synchronized void trim(H5CacheConfig config) {
        File[] files = config.cacheDir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        if (total <= config.maxDiskBytes) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File f : files) {
            if (total <= config.maxDiskBytes) {
                break;
            }
            if (f.getName().endsWith(TYPE_SUFFIX)) {
                continue;
            }
            total -= f.length();
            //noinspection ResultOfMethodCallIgnored
            f.delete();
            File type = new File(config.cacheDir, f.getName() + TYPE_SUFFIX);
            total -= type.length();
            //noinspection ResultOfMethodCallIgnored
            type.delete();
        }
    }

    private static String readText(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(bytes, 0, read, StandardCharsets.UTF_8);
        }
    }

    private static void writeText(File file, String text) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
