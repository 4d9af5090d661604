/*
 * Has no default methods, so every implementer must handle both success and error.
 */
package com.zentafen.m.network.xapi.response;

/**
 * Result of a ServerApi call that only wants the data, on the main thread: onSuccess with the
 * answer's data when its code is 0, otherwise onError with the server's (or the network's)
 * message.
 */
public interface ResponseCallback2<T> {

    void onSuccess(T data);

    void onError(String message, Throwable t);
}
