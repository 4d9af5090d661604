/*
 * Lets the same object parse a network body and a cached body alike. Both paths store the text,
 * parse it with parseBody and keep the result through onParsed. getCacheKey(RequestCall) picks the
 * fixed key or the url, and isResultValid checks a result against isValid. Subclasses tune this by
 * overriding getCacheMode, getCacheKey, isValid or parseBody.
 */
package com.zentafen.m.network.xapi.response;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.zhy.http.okhttp.callback.Callback;
import com.zhy.http.okhttp.request.RequestCall;
import com.zentafen.m.network.xapi.cache.CacheMode;

import okhttp3.Call;

/**
 * A callback whose answers ApiHttpUtils may keep in and serve from the disk cache (see
 * {@link CacheMode}). The body is kept ({@link #getCacheData()}) and parsed by
 * {@link #parseBody}; only a result {@link #isValid} is stored.
 */
public abstract class ApiResponse<T> extends Callback<T> {

    /** The last body received (or read from the cache). */
    protected String responseBody;
    /**
     * Set by onParsed to the result of the latest parse, whether that came from the network or the
     * cache.
     */
    private T result;

    /** NETWORK unless overridden. */
    public String getCacheMode() {
        return CacheMode.NETWORK;
    }

    /** A fixed cache key; null to key the cache by the request url. */
    public String getCacheKey() {
        return null;
    }

    public String getCacheKey(RequestCall requestCall) {
        String key = getCacheKey();
        // An empty fixed key falls back to the url, like null; the url string includes any query
        // parameters.
        if (!TextUtils.isEmpty(key)) {
            return key;
        }
        return requestCall.getRequest().url().toString();
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public String getCacheData() {
        return responseBody;
    }

    public T getResult() {
        return result;
    }

    public void onParsed(T result) {
        this.result = result;
    }

    public boolean isValid(T data) {
        return data != null;
    }

    @SuppressWarnings("unchecked")
    public boolean isResultValid(Object result) {
        try {
            return isValid((T) result);
        } catch (ClassCastException e) {
            return false;
        }
    }

    public T parseBody(String body, int id) throws Exception {
        // Gson's target is the type argument the subclass gives ApiResponse, or JsonElement when
        // it is left open; id is not used.
        return new Gson().fromJson(body, GenericTypes.argumentOf(getClass(), ApiResponse.class));
    }

    public T parseCacheData(String cacheData, int id) throws Exception {
        setResponseBody(cacheData);
        T parsed = parseBody(cacheData, id);
        onParsed(parsed);
        return parsed;
    }

    @Override
    public T parseNetworkResponse(okhttp3.Response response, int id) throws Exception {
        // The body can be read only once, so it is stored before parsing; getCacheData still has
        // it if parseBody throws.
        setResponseBody(response.body().string());
        T parsed = parseBody(responseBody, id);
        onParsed(parsed);
        return parsed;
    }

    @Override
    public void onError(Call call, Exception e, int id) {
    }
}
