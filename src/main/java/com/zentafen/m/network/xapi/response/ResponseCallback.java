/*
 * Requires only onSuccess; onBefore, onError and onFinish default to doing nothing.
 */
package com.zentafen.m.network.xapi.response;

import okhttp3.Request;

/**
 * Result of a ServerApi call, on the main thread: onBefore when the request is sent, then
 * onSuccess with the parsed answer (whatever its code) or onError with a message, then onFinish.
 * The int is the request id.
 */
public abstract class ResponseCallback<T> {

    public void onBefore(Request request, int id) {
    }

    public abstract void onSuccess(T response);

    public void onError(String message, Throwable t) {
    }

    public void onFinish(int id) {
    }
}
