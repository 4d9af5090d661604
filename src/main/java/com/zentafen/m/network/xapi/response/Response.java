/*
 * Holds code, message, data and the raw body. Instances come from parse, which reads each field by
 * hand from a JsonObject rather than binding the class with Gson, so "msg" can stand in for
 * "message" and non-string data can be read as text.
 */
package com.zentafen.m.network.xapi.response;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Serializable;
import java.lang.reflect.Type;

/**
 * The app server's answer: {"code": 0, "message": "...", "data": ...}. What the code means is the
 * endpoint's (0 is success for most, 1 for adverts). "msg" is read as the message too.
 */
public class Response<T> implements Serializable {

    private int code;
    private String message;
    private T data;
    /**
     * Transient, so it is null after Java deserialization.
     */
    private transient String originalData;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    /** The body as received. */
    public String getOriginalData() {
        return originalData;
    }

    /**
     * Parses a body; data into dataType (a String type takes non-string JSON as its text).
     *
     * @throws RuntimeException when the body is not a JSON object or data does not fit dataType
     */
    @SuppressWarnings("unchecked")
    public static <T> Response<T> parse(String body, Type dataType) {
        // A malformed body or one that is not a JSON object throws here, before any field is set.
        JsonObject root = JsonParser.parseString(body).getAsJsonObject();
        Response<T> response = new Response<>();
        response.originalData = body;
        JsonElement code = root.get("code");
        // A missing or null code leaves the default 0, the same as an explicit 0.
        if (code != null && !code.isJsonNull()) {
            response.code = code.getAsInt();
        }
        // "message" wins whenever the key exists: {"message":null,"msg":"x"} leaves message null.
        JsonElement message = root.has("message") ? root.get("message") : root.get("msg");
        if (message != null && !message.isJsonNull()) {
            // An object or array message is kept as its JSON text.
            response.message = message.isJsonPrimitive() ? message.getAsString() : message.toString();
        }
        JsonElement data = root.get("data");
        if (data != null && !data.isJsonNull()) {
            // Example: data {"a":1} becomes the text {"a":1}, while data "ok" becomes ok without
            // quotes.
            if (dataType == String.class) {
                response.data = (T) (data.isJsonPrimitive() ? data.getAsString() : data.toString());
            } else {
                // A shape that does not fit dataType makes Gson throw.
                response.data = new Gson().fromJson(data, dataType);
            }
        }
        return response;
    }
}
