/*
 * Parses the body with Gson into a TantuResponse2 of the subclass's type argument. The type is
 * built with TypeToken.getParameterized because T is erased at runtime. onResponse stores the
 * answer, or an empty one when parsing gave null, and onError clears it. Subclasses that override
 * either method must call super for getResult to reflect the last call.
 */
package com.zentafen.m.network.xapi.response.tantu;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zhy.http.okhttp.callback.Callback;
import com.zentafen.m.network.xapi.response.GenericTypes;

import okhttp3.Call;

/**
 * An okhttputils callback that parses the body as a {@link TantuResponse2} of the type the
 * subclass names and keeps it: after {@code super.onResponse} {@link #getResult()} is never null.
 */
public abstract class TantuCallback<T> extends Callback<TantuResponse2<T>> {

    private TantuResponse2<T> result;

    @Override
    public TantuResponse2<T> parseNetworkResponse(okhttp3.Response response, int id) throws Exception {
        // Gson returns null for an empty body, which onResponse covers.
        return new Gson().fromJson(response.body().string(),
                TypeToken.getParameterized(TantuResponse2.class, GenericTypes.argumentOf(getClass(), TantuCallback.class)).getType());
    }

    @Override
    public void onResponse(TantuResponse2<T> response, int id) {
        // An empty TantuResponse2 has code 0 and null data, so its isSuccess is false.
        result = response != null ? response : new TantuResponse2<>();
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        // getResult stays null after an error until the next successful response, and also before
        // any call.
        result = null;
    }

    public TantuResponse2<T> getResult() {
        return result;
    }
}
