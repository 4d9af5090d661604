/*
 * Plain public fields filled by Gson; ResponseWrapper repeats the same code, msg and data shape
 * for one inner group answer.
 */
package com.zentafen.m.network.xapi.response.tantu;

import java.io.Serializable;

/**
 * Answer of the "tantu" middleware endpoints: {"code": 0, "msg": "...", "data": ...}, where the
 * data holds one or more {@link ResponseWrapper}s, each the answer of one middleware group.
 */
public class TantuResponse<T> implements Serializable {
    public int code;
    public String msg;
    public T data;

    public boolean isSuccess() {
        // A code missing from the JSON stays 0 and so counts as success.
        return code == 0;
    }

    public static class ResponseWrapper<T> implements Serializable {
        public int code;
        public String msg;
        public T data;

        public boolean isSuccess() {
            return code == 0;
        }
    }
}
