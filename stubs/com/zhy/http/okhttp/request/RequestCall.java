package com.zhy.http.okhttp.request;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Call;
import okhttp3.Request;

/**
 * Stands in for okhttputils' RequestCall, with the fork's choice of callback thread
 * ({@link #setCallbackInMainThread}, main thread unless told otherwise). The okhttp3 Call is made
 * on first use from the shared OkHttpUtils instance's client.
 */
public class RequestCall {
    private final OkHttpRequest okHttpRequest;
    private boolean callbackInMainThread = true;
    private Request request;
    private Call call;

    public RequestCall(OkHttpRequest request) {
        this.okHttpRequest = request;
    }

    public RequestCall setCallbackInMainThread(boolean inMainThread) {
        this.callbackInMainThread = inMainThread;
        return this;
    }

    public boolean isCallbackInMainThread() {
        return callbackInMainThread;
    }

    public OkHttpRequest getOkHttpRequest() {
        return okHttpRequest;
    }

    public synchronized Request getRequest() {
        if (request == null) {
            request = okHttpRequest.generateRequest();
        }
        return request;
    }

    public synchronized Call getCall() {
        if (call == null) {
            call = OkHttpUtils.getInstance().getOkHttpClient().newCall(getRequest());
        }
        return call;
    }

    public void execute(Callback callback) {
        OkHttpUtils.getInstance().execute(this, callback);
    }
}
