/*
 * Converts between Java objects and JSON with two libraries. A shared Gson instance serialises and
 * parses typed objects. The org.json helpers turn JSONArray and JSONObject trees into plain lists
 * and maps and back. toList and fromJsonValue call each other, so nesting of any depth is walked,
 * and toJsonValue recurses the same way in the other direction.
 */
package com.calneno.common.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON conversion with Gson.
 */
public final class JsonUtils {

    /**
     * A single Gson instance serves every call; Gson keeps no per-call state, so calls from
     * several threads need no locking.
     */
    private static final Gson GSON = new Gson();

    private JsonUtils() {
    }

    public static String toJson(Object object) {
        // A null object gives the text "null".
        return GSON.toJson(object);
    }

    /** Null for null, empty or malformed JSON. */
    public static <T> T fromJson(String json, Class<T> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            // The literal JSON null also parses to a null result.
            return GSON.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /** The keys as a JSON array of strings, e.g. ["a","b"]. */
    public static String joinKeys(Collection<String> keys) {
        JsonArray array = new JsonArray();
        if (keys != null) {
            for (String key : keys) {
                // A null key is added as a JSON null element rather than skipped.
                array.add(key);
            }
        }
        return array.toString();
    }

    /**
     * A JSONArray as a list, nested arrays and objects becoming lists and maps; JSON null becomes
     * null. Anything else gives an empty list.
     */
    public static List<Object> toList(Object jsonArray) {
        List<Object> list = new ArrayList<>();
        if (jsonArray instanceof JSONArray) {
            JSONArray array = (JSONArray) jsonArray;
            for (int i = 0; i < array.length(); i++) {
                // opt returns the raw element, which may be JSONObject.NULL; fromJsonValue turns
                // that into a Java null.
                list.add(fromJsonValue(array.opt(i)));
            }
        }
        return list;
    }

    private static Object fromJsonValue(Object value) {
        if (value instanceof JSONArray) {
            return toList(value);
        }
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The HashMap keeps no key order, so the map may list keys in a different order
                // than the JSON text.
                map.put(key, fromJsonValue(object.opt(key)));
            }
            return map;
        }
        // Strings, numbers and booleans are returned just as org.json holds them.
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * The object as a value JSONObject can hold: collections, arrays and maps become JSONArray and
     * JSONObject, null becomes JSON null, and other objects their string.
     */
    public static Object toJsonValue(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        // These are returned unchanged, so an already built JSON tree is put in as it is.
        if (value instanceof JSONArray || value instanceof JSONObject || value instanceof String
                || value instanceof Number || value instanceof Boolean || value instanceof Character) {
            return value;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        // Arrays, primitive ones included, are read by reflection, which boxes each element; an
        // int[]{1, 2} becomes the JSON array [1,2].
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            int length = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < length; i++) {
                array.put(toJsonValue(java.lang.reflect.Array.get(value, i)));
            }
            return array;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    // String.valueOf turns a null key into the text "null". A value JSONObject
                    // refuses, such as a NaN double, throws JSONException and that entry is left
                    // out while the others are still added.
                    object.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
                } catch (JSONException ignored) {
                }
            }
            return object;
        }
        // Any other object, an enum or a custom class for example, is stored as its toString()
        // text, not as its fields.
        return value.toString();
    }
}
