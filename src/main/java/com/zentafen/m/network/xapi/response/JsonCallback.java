/*
 * Parses each body with Response.parse into the type the subclass names as its argument.
 * onResponse and onError default to empty, so subclasses override only what they use.
 */
package com.zentafen.m.network.xapi.response;

import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Call;

/**
 * An okhttputils callback that parses the body as a {@link Response} whose data is the type the
 * subclass names, e.g. {@code new JsonCallback<AdvertConfig>() {...}}.
 */
public abstract class JsonCallback<T> extends Callback<Response<T>> {

    @Override
    public Response<T> parseNetworkResponse(okhttp3.Response response, int id) throws Exception {
        // When the subclass leaves T open, data is parsed as JsonElement; exceptions from
        // Response.parse propagate out of this method.
        return Response.parse(response.body().string(), GenericTypes.argumentOf(getClass(), JsonCallback.class));
    }

    @Override
    public void onResponse(Response<T> response, int id) {
    }

    @Override
    public void onError(Call call, Exception e, int id) {
    }
}
