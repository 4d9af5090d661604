package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;

/**
 * Stands in for the okhttputils fork's request entry point: starts GET and form-POST builders. A
 * built request runs on the shared {@link OkHttpUtils#getInstance()} instance.
 */
public class IOkHttpUtils {

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }
}
