package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.Callback;
import com.zhy.http.okhttp.request.RequestCall;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Stands in for okhttputils' OkHttpUtils (com.zhy:okhttputils 2.6.x, not served), in the form of the
 * fork this app was built on: a replaceable shared instance ({@link #sInstance}) whose execution
 * path ({@link #executeInternal}) has hooks a subclass uses to answer from a cache
 * ({@link #obtainCacheIfNeeded}, {@link #saveCacheIfNeeded}). Runs the calls on the OkHttp client
 * and delivers the callbacks on the main thread or on the OkHttp thread, as the RequestCall says.
 */
public class OkHttpUtils {

    protected static volatile OkHttpUtils sInstance;

    private final OkHttpClient mOkHttpClient;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public OkHttpUtils(OkHttpClient okHttpClient) {
        mOkHttpClient = okHttpClient == null ? new OkHttpClient() : okHttpClient;
    }

    public static OkHttpUtils initClient(OkHttpClient okHttpClient) {
        if (sInstance == null) {
            synchronized (OkHttpUtils.class) {
                if (sInstance == null) {
                    sInstance = new OkHttpUtils(okHttpClient);
                }
            }
        }
        return sInstance;
    }

    public static OkHttpUtils getInstance() {
        return initClient(null);
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    public void execute(RequestCall requestCall, Callback callback) {
        if (callback == null) {
            callback = Callback.CALLBACK_DEFAULT;
        }
        executeInternal(requestCall, callback);
    }

    protected void executeInternal(final RequestCall requestCall, final Callback callback) {
        final int id = requestCall.getOkHttpRequest().getId();
        final boolean inMainThread = requestCall.isCallbackInMainThread();
        final Call call = requestCall.getCall();
        deliver(inMainThread, () -> callback.onBefore(call.request(), id));
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!obtainCacheIfNeeded(callback, requestCall, id, inMainThread)) {
                    sendFailResultCallback(call, e, callback, id, inMainThread);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (call.isCanceled()) {
                        sendFailResultCallback(call, new IOException("Canceled!"), callback, id, inMainThread);
                        return;
                    }
                    if (!response.isSuccessful()) {
                        IOException e = new IOException("request failed, response code is: " + response.code());
                        if (!obtainCacheIfNeeded(callback, requestCall, id, inMainThread)) {
                            sendFailResultCallback(call, e, callback, id, inMainThread);
                        }
                        return;
                    }
                    Object result = callback.parseNetworkResponse(response, id);
                    saveCacheIfNeeded(callback, requestCall);
                    sendSuccessResultCallback(result, callback, id, inMainThread);
                } catch (Exception e) {
                    if (!obtainCacheIfNeeded(callback, requestCall, id, inMainThread)) {
                        sendFailResultCallback(call, e, callback, id, inMainThread);
                    }
                } finally {
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            }
        });
    }

    /** Hook: answers the callback from a cache instead of the network; true when it did. */
    protected boolean obtainCacheIfNeeded(Callback callback, RequestCall requestCall, int id, boolean sendCallbackInMainThread) {
        return false;
    }

    /** Hook: stores what the callback parsed; true when it did. */
    protected boolean saveCacheIfNeeded(Callback callback, RequestCall requestCall) {
        return false;
    }

    /**
     * Only onResponse is sent here, and sendFailResultCallback sends only onError. okhttputils
     * 2.6.x follows each with the callback's onAfter, which this stub's Callback does not have.
     */
    @SuppressWarnings("unchecked")
    protected void sendSuccessResultCallback(final Object object, final Callback callback, final int id, boolean inMainThread) {
        deliver(inMainThread, () -> callback.onResponse(object, id));
    }

    protected void sendFailResultCallback(final Call call, final Exception e, final Callback callback, final int id, boolean inMainThread) {
        deliver(inMainThread, () -> callback.onError(call, e, id));
    }

    private void deliver(boolean inMainThread, Runnable runnable) {
        if (inMainThread && Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(runnable);
        } else {
            runnable.run();
        }
    }
}
