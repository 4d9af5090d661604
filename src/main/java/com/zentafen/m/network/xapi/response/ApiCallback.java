/*
 * Lets subclasses implement only onSuccess, since onError and onFinish default to doing nothing.
 */
package com.zentafen.m.network.xapi.response;

/**
 * Result of a ServerApi call, on the main thread: onSuccess when an answer was received and
 * parsed (whatever its code), otherwise onError; then onFinish with the HTTP status (-1 when no
 * answer came).
 */
public abstract class ApiCallback<T> {

    public abstract void onSuccess(ApiResult<T> result);

    public void onError(ApiResult<T> result) {
    }

    public void onFinish(int code) {
    }
}
