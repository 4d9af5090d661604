/*
 * Receives ZCall's okhttputils events one for one, so implementers never see okhttputils types.
 */
package com.zentafen.m.network.zapi;

import com.zentafen.m.network.xapi.response.Response;

/**
 * What a {@link ZCall} reports, on the main thread: the start, then either the parsed answer
 * (whatever its code) or the failure that kept it from arriving.
 */
public interface ZCallback<T> {

    void onCallStart();

    void onCallResponse(Response<T> response);

    void onCallFailure(Throwable t);
}
