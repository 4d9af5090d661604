package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.OkHttpRequest;
import com.zhy.http.okhttp.request.RequestCall;

/**
 * Stands in for okhttputils' PostFormBuilder: the params are sent as a url-encoded form body.
 */
public class PostFormBuilder extends OkHttpRequestBuilder<PostFormBuilder> {

    @Override
    public RequestCall build() {
        return new OkHttpRequest(OkHttpRequest.POST, url, params, id).build();
    }
}
