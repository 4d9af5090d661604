/*
 * Hands an ApiCallback both the parsed answer and the raw body in final fields, so callers can use
 * either one.
 */
package com.zentafen.m.network.xapi.response;

/**
 * One finished call for an {@link ApiCallback}: the parsed answer (null when there is none) and
 * the body as received.
 */
public class ApiResult<T> {

    private final T response;
    private final String body;

    public ApiResult(T response, String body) {
        this.response = response;
        this.body = body;
    }

    public T getResponse() {
        return response;
    }

    public String getBody() {
        return body;
    }
}
