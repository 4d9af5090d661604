/*
 * Builds the response body plug-ins send, through the static success and error factories or the
 * setters, and serializes it with Gson in toString. Gson skips null fields by default, so
 * success() gives {"status":0,"message":"success"} and error() gives
 * {"status":-1,"message":"error"}.
 */
package org.apache.cordova.plugin.base;

import com.google.gson.Gson;

/**
 * The JSON answer plug-ins send to pages: {"status":0,"message":"success","data":...}. Status 0
 * is success; any other status is an error. Null fields are left out.
 */
public class PluginResponse {
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_ERROR = -1;

    private int status;
    private String message;
    private Object data;

    /**
     * status defaults to 0, so an instance with nothing set serializes as {"status":0}.
     */
    public PluginResponse() {
    }

    private PluginResponse(int status, String message, Object data) {
        this.status = status;
        this.message = message;
        this.data = data;
    }

    public static PluginResponse success() {
        return success(null);
    }

    public static PluginResponse success(Object data) {
        return success("success", data);
    }

    public static PluginResponse success(String message, Object data) {
        return new PluginResponse(STATUS_SUCCESS, message, data);
    }

    public static PluginResponse error() {
        return error("error", null);
    }

    public static PluginResponse error(String message, Object data) {
        return new PluginResponse(STATUS_ERROR, message, data);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Creates a new Gson on each call; data is serialized by reflection over its fields.
        return new Gson().toJson(this);
    }
}
