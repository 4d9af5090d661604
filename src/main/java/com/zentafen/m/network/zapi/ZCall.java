/*
 * Holds the url, parameters and data type until enqueue. enqueue builds an okhttputils GET with
 * callbacks on the main thread. It adapts the library Callback to ZCallback: onBefore becomes
 * onCallStart, and parsing uses Response.parse with the stored type. Errors reach onCallFailure
 * and parsed answers reach onCallResponse. Each enqueue sends a new request, so one ZCall can be
 * enqueued more than once.
 */
package com.zentafen.m.network.zapi;

import com.zhy.http.okhttp.IOkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;
import com.zentafen.m.network.xapi.response.Response;

import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;

/**
 * One prepared GET to the z-API whose answer is a {@link Response} with data of type T.
 * {@link #enqueue} sends it and reports to the callback on the main thread.
 */
public class ZCall<T> {

    private final String url;
    private final Map<String, String> params;
    /**
     * Kept explicitly because T is erased and the anonymous Callback has no subclass type argument
     * for GenericTypes to read.
     */
    private final Type dataType;

    /**
     * Package-private, so only ZApiClient creates these; the map is stored as given.
     */
    ZCall(String url, Map<String, String> params, Type dataType) {
        this.url = url;
        this.params = params;
        this.dataType = dataType;
    }

    public void enqueue(final ZCallback<T> callback) {
        IOkHttpUtils.get().url(url).params(params).build()
                .setCallbackInMainThread(true)
                .execute(new Callback<Response<T>>() {
                    @Override
                    public void onBefore(Request request, int id) {
                        callback.onCallStart();
                    }

                    @Override
                    public Response<T> parseNetworkResponse(okhttp3.Response response, int id) throws Exception {
                        return Response.parse(response.body().string(), dataType);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        callback.onCallFailure(e);
                    }

                    @Override
                    public void onResponse(Response<T> response, int id) {
                        // Any parsed answer arrives here whatever its code; checking the code is
                        // the callback's job.
                        callback.onCallResponse(response);
                    }
                });
    }
}
