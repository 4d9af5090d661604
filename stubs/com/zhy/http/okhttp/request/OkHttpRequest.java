package com.zhy.http.okhttp.request;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Stands in for okhttputils' OkHttpRequest (and its GetRequest / PostFormRequest): turns the
 * builder's url, params and id into an okhttp3 Request.
 */
public class OkHttpRequest {
    public static final String GET = "GET";
    public static final String POST = "POST";

    private final String method;
    private final String url;
    private final Map<String, String> params;
    private final int id;

    public OkHttpRequest(String method, String url, Map<String, String> params, int id) {
        if (url == null) {
            throw new IllegalArgumentException("url can not be null.");
        }
        this.method = method;
        this.url = url;
        this.params = params;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public RequestCall build() {
        return new RequestCall(this);
    }

    Request generateRequest() {
        Request.Builder builder = new Request.Builder();
        if (POST.equals(method)) {
            FormBody.Builder form = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    // Entries with a null key or value are left out here. okhttputils' form
                    // request passes every entry to FormBody.Builder.add, which rejects nulls.
                    if (e.getKey() != null && e.getValue() != null) {
                        form.add(e.getKey(), e.getValue());
                    }
                }
            }
            return builder.url(url).post(form.build()).build();
        }
        HttpUrl httpUrl = HttpUrl.get(url);
        if (params != null && !params.isEmpty()) {
            HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    urlBuilder.addQueryParameter(e.getKey(), e.getValue());
                }
            }
            httpUrl = urlBuilder.build();
        }
        return builder.url(httpUrl).get().build();
    }
}
