/*
 * Routes OkHttpUtils requests through a disk cache when the callback is an ApiResponse.
 * getInstance and initClient replace the library's shared singleton with this subclass, so later
 * requests pass through executeInternal. executeInternal applies the response's cache mode before
 * handing off to the normal network path. obtainCacheIfNeeded reads and parses a cached JSON
 * string through ApiCacheManager, and saveCacheIfNeeded writes the response's cache data back
 * under the same key.
 */
package com.zentafen.m.network.api;

import android.text.TextUtils;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;
import com.zhy.http.okhttp.request.RequestCall;
import com.zentafen.m.network.xapi.cache.ApiCacheManager;
import com.zentafen.m.network.xapi.cache.CacheMode;
import com.zentafen.m.network.xapi.response.ApiResponse;

import java.io.IOException;

import okhttp3.OkHttpClient;

public class ApiHttpUtils extends OkHttpUtils {

    protected ApiHttpUtils(OkHttpClient okHttpClient) {
        super(okHttpClient);
    }

    public static OkHttpUtils getInstance() {
        // Reuses the client of any existing singleton, so upgrading a plain OkHttpUtils instance
        // to this subclass keeps its configured client.
        OkHttpClient client = OkHttpUtils.sInstance == null ? null : OkHttpUtils.sInstance.getOkHttpClient();
        return initClient(client);
    }


    public static OkHttpUtils initClient(OkHttpClient okHttpClient) {
        // Double-checked creation replaces the singleton when it is missing or is a plain
        // OkHttpUtils, and leaves it alone when it is already an ApiHttpUtils, so a later call
        // with a different client is ignored.
        if (OkHttpUtils.sInstance == null || !(OkHttpUtils.sInstance instanceof ApiHttpUtils)) {

            synchronized (ApiHttpUtils.class) {
                if (OkHttpUtils.sInstance == null || !(OkHttpUtils.sInstance instanceof ApiHttpUtils)) {
                    OkHttpUtils.sInstance = new ApiHttpUtils(okHttpClient);
                }
            }
        }
        return OkHttpUtils.sInstance;

    }

    @Override
    protected void executeInternal(final RequestCall requestCall, final Callback callback) {
        final int self = requestCall.getOkHttpRequest().getId();
        final boolean sendCallbackInMainThread = requestCall.isCallbackInMainThread();

        //only ApiResponse callbacks use the cache
        if (callback instanceof ApiResponse) {
            ApiResponse apiResponse = (ApiResponse) callback;
            String cacheMode = apiResponse.getCacheMode();
            if (CacheMode.CACHE.equals(cacheMode)) {//only read cache
                // In CACHE mode the network is never used: a miss or an unparsable cache ends in a
                // failure callback with an IOException.
                if (!obtainCacheIfNeeded(apiResponse, requestCall, self, sendCallbackInMainThread)) {
                    sendFailResultCallback(requestCall.getCall(), new IOException("No cache!"), apiResponse, self, sendCallbackInMainThread);
                }
                return;
            } else if (CacheMode.CACHE_ELSE_NETWORK.equals(cacheMode)) {//read cache first,then network if no cache
                // In CACHE_ELSE_NETWORK mode a hit ends the request, and a miss falls through to
                // the network.
                if (obtainCacheIfNeeded(apiResponse, requestCall, self, sendCallbackInMainThread)) {
                    return;
                }
            }
        }

        // NETWORK and NETWORK_ELSE_CACHE modes, and callbacks that aren't ApiResponse, go straight
        // to the superclass.
        super.executeInternal(requestCall, callback);
    }

    @Override
    protected boolean obtainCacheIfNeeded(Callback callback, RequestCall requestCall, int self, boolean sendCallbackInMainThread) {
        if (callback instanceof ApiResponse) {
            ApiResponse apiResponse = (ApiResponse) callback;
            String cacheMode = apiResponse.getCacheMode();

            String cacheKey;
            // The key is computed only when the mode isn't NETWORK, and an empty key counts as no
            // cache.
            if (!CacheMode.NETWORK.equals(cacheMode) && !TextUtils.isEmpty(cacheKey = apiResponse.getCacheKey(requestCall))) {
                String cacheData = ApiCacheManager.getInstance().readCache(cacheKey);
                if (!TextUtils.isEmpty(cacheData)) {
                    //json not null ,so valid
                    try {
                        Object object = apiResponse.parseCacheData(cacheData, self);
                        sendSuccessResultCallback(object, callback, self, sendCallbackInMainThread);
                        return true;
                    } catch (Exception e) {
                        // unparsable cache counts as no cache
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected boolean saveCacheIfNeeded(Callback callback, RequestCall requestCall) {
        if (callback instanceof ApiResponse) {
            ApiResponse apiResponse = (ApiResponse) callback;
            String backupsJson = apiResponse.getCacheData();
            // Only results the response judges valid are stored, so an invalid result doesn't
            // replace earlier data. True is returned once a key exists, because putCache gives no
            // success signal.
            if (apiResponse.isResultValid(apiResponse.getResult())) {
                String cacheKey = apiResponse.getCacheKey(requestCall);
                if (!TextUtils.isEmpty(cacheKey)) {
                    ApiCacheManager.getInstance().putCache(cacheKey, backupsJson);
                    return true;
                }
            }
        }
        return false;
    }
}
