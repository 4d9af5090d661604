/*
 * Converts key-value data between Bundle, HashMap and JSONObject forms. toBundle and jsonToBundle
 * dispatch on each value's runtime type to the matching Bundle put method, while bundleToJson and
 * bundleToMap walk the key set and recurse into nested Bundles. Every method skips empty keys and
 * returns null for the whole result when any step throws, so one bad value discards everything
 * already converted.
 */
package com.app.common.util;

import com.calneno.common.util.JsonUtils;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Size;
import android.util.SizeF;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bundle
 */
public class BundleUtils {
    private BundleUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * 转化为bundle
     *
     * @param paramsMap 参数
     */
    public static Bundle toBundle(HashMap<String, Object> paramsMap) {
        // A null map gives null rather than an empty Bundle.
        if (paramsMap == null) {
            return null;
        }
        try {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, Object> entry : paramsMap.entrySet()) {
                String key = entry.getKey();
                // Empty keys are dropped silently.
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                // The order of the instanceof checks matters: String precedes CharSequence,
                // String[] precedes CharSequence[], and Bundle precedes Parcelable, so each value
                // reaches its most specific put method.
                Object objValue = entry.getValue();
                // A null value is stored as a null String so the key is still present in the
                // Bundle.
                if (objValue == null) {
                    bundle.putString(key, null);
                } else if (objValue instanceof String) {
                    String value = (String) objValue;
                    bundle.putString(key, value);
                } else if (objValue instanceof CharSequence) {
                    bundle.putCharSequence(key, (CharSequence) objValue);
                } else if (objValue instanceof Boolean) {
                    boolean value = (Boolean) objValue;
                    bundle.putBoolean(key, value);
                } else if (objValue instanceof Byte) {
                    byte value = (Byte) objValue;
                    bundle.putByte(key, value);
                } else if (objValue instanceof Character) {
                    char value = (char) objValue;
                    bundle.putChar(key, value);
                } else if (objValue instanceof Double) {
                    double value = (Double) objValue;
                    bundle.putDouble(key, value);
                } else if (objValue instanceof Float) {
                    float value = (Float) objValue;
                    bundle.putFloat(key, value);
                } else if (objValue instanceof Long) {
                    long value = (Long) objValue;
                    bundle.putLong(key, value);
                } else if (objValue instanceof Integer) {
                    int value = (int) objValue;
                    bundle.putInt(key, value);
                } else if (objValue instanceof Short) {
                    short value = (Short) objValue;
                    bundle.putShort(key, value);
                } else if (objValue instanceof String[]) {
                    String[] value = (String[]) objValue;
                    bundle.putStringArray(key, value);
                } else if (objValue instanceof CharSequence[]) {
                    CharSequence[] value = (CharSequence[]) objValue;
                    bundle.putCharSequenceArray(key, value);
                } else if (objValue instanceof boolean[]) {
                    boolean[] value = (boolean[]) objValue;
                    bundle.putBooleanArray(key, value);
                } else if (objValue instanceof byte[]) {
                    byte[] value = (byte[]) objValue;
                    bundle.putByteArray(key, value);
                } else if (objValue instanceof char[]) {
                    char[] value = (char[]) objValue;
                    bundle.putCharArray(key, value);
                } else if (objValue instanceof double[]) {
                    double[] value = (double[]) objValue;
                    bundle.putDoubleArray(key, value);
                } else if (objValue instanceof float[]) {
                    float[] value = (float[]) objValue;
                    bundle.putFloatArray(key, value);
                } else if (objValue instanceof long[]) {
                    long[] value = (long[]) objValue;
                    bundle.putLongArray(key, value);
                } else if (objValue instanceof int[]) {
                    int[] value = (int[]) objValue;
                    bundle.putIntArray(key, value);
                } else if (objValue instanceof short[]) {
                    short[] value = (short[]) objValue;
                    bundle.putShortArray(key, value);
                } else if (objValue instanceof Bundle) {
                    Bundle value = (Bundle) objValue;
                    bundle.putBundle(key, value);
                } else if (objValue instanceof IBinder) {
                    bundle.putBinder(key, (IBinder) objValue);
                } else if (objValue instanceof Size) {
                    bundle.putSize(key, (Size) objValue);
                } else if (objValue instanceof SizeF) {
                    bundle.putSizeF(key, (SizeF) objValue);
                } else if (objValue instanceof Parcelable) {
                    bundle.putParcelable(key, (Parcelable) objValue);
                } else if (objValue instanceof Parcelable[]) {
                    bundle.putParcelableArray(key, (Parcelable[]) objValue);
                } else if (objValue instanceof SparseArray) {
                    // A SparseArray is stored only when it is non-empty and its first value is
                    // Parcelable; otherwise the key is left out.
                    SparseArray array = (SparseArray) objValue;
                    if (array.size() > 0 && array.valueAt(0) instanceof Parcelable) {
                        bundle.putSparseParcelableArray(key, array);
                    }
                } else if (objValue instanceof ArrayList) {
                    // ArrayList is checked before the general Serializable branch. Only the first
                    // element is inspected: if it is Parcelable the list becomes a parcelable
                    // list, while an empty list or one of other elements is stored as
                    // Serializable.
                    ArrayList list = (ArrayList) objValue;
                    if (list.size() > 0 && list.get(0) instanceof Parcelable) {
                        bundle.putParcelableArrayList(key, list);
                    } else {
                        bundle.putSerializable(key, list);
                    }
                } else if (objValue instanceof Serializable) {
                    bundle.putSerializable(key, (Serializable) objValue);
                }
            }
            // Values that match no branch, such as a plain non-Serializable object, were skipped.
            // For example, {"id": 5, "": "x", "tags": ArrayList of Strings} yields only an int id
            // and a Serializable tags list.
            return bundle;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * json转bundle
     *
     * @param json 对象
     */
    public static Bundle jsonToBundle(JSONObject json) {
        // A null object gives null rather than an empty Bundle.
        if (json == null) {
            return null;
        }
        try {
            Bundle bundle = new Bundle();
            Iterator<String> iterator;
            iterator = json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                Object objValue = json.get(key);
                // json.get returns JSONObject.NULL for an explicit JSON null. That case is handled
                // first, so the key is kept with a null String.
                if (JSONObject.NULL.equals(objValue)) {
                    bundle.putString(key, null);
                } else if (objValue instanceof String) {
                    String value = (String) objValue;
                    bundle.putString(key, value);
                } else if (objValue instanceof CharSequence) {
                    bundle.putCharSequence(key, (CharSequence) objValue);
                } else if (objValue instanceof Boolean) {
                    boolean value = (Boolean) objValue;
                    bundle.putBoolean(key, value);
                } else if (objValue instanceof Byte) {
                    byte value = (Byte) objValue;
                    bundle.putByte(key, value);
                } else if (objValue instanceof Character) {
                    char value = (char) objValue;
                    bundle.putChar(key, value);
                } else if (objValue instanceof Double) {
                    double value = (Double) objValue;
                    bundle.putDouble(key, value);
                } else if (objValue instanceof Float) {
                    float value = (Float) objValue;
                    bundle.putFloat(key, value);
                } else if (objValue instanceof Long) {
                    long value = (Long) objValue;
                    bundle.putLong(key, value);
                } else if (objValue instanceof Integer) {
                    int value = (int) objValue;
                    bundle.putInt(key, value);
                } else if (objValue instanceof Short) {
                    short value = (Short) objValue;
                    bundle.putShort(key, value);
                } else if (objValue instanceof JSONArray) {
                    // The JsonUtils.toList result is cast to Serializable; if it is not
                    // Serializable, the cast throws and the catch returns null for the whole
                    // Bundle.
                    Serializable value = (Serializable) JsonUtils.toList(objValue);
                    bundle.putSerializable(key, value);
                } else if (objValue instanceof JSONObject) {
                    // Nested objects recurse, so {"a":1,"b":{"c":true}} becomes an int a and a
                    // Bundle b holding boolean c. If the nested call fails, its null is stored
                    // under the key.
                    Bundle value = jsonToBundle((JSONObject) objValue);
                    bundle.putBundle(key, value);
                }
            }
            return bundle;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * bundl转json
     *
     * @param bundle 对象
     */
    public static JSONObject bundleToJson(@NonNull Bundle bundle) {
        // Nested Bundles become nested JSONObjects. Other values go through
        // JsonUtils.toJsonValue. Any exception returns null for the whole object.
        try {
            JSONObject json = new JSONObject();
            for (String key : bundle.keySet()) {
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                Object obj = bundle.get(key);
                if (obj instanceof Bundle) {
                    // A failed nested conversion returns null, and JSONObject.put with a null
                    // value removes the key instead of storing it.
                    json.put(key, bundleToJson((Bundle) obj));
                } else {
                    Object value = JsonUtils.toJsonValue(obj);
                    json.put(key, value);
                }
            }
            return json;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * bundle转map
     *
     * @param bundle 对象
     */
    public static HashMap<String, Object> bundleToMap(@NonNull Bundle bundle) {
        // Nested Bundles become nested HashMaps; other values are put as Bundle.get returns them.
        try {
            HashMap<String, Object> map = new HashMap<>();
            for (String key : bundle.keySet()) {
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                Object obj = bundle.get(key);
                if (obj instanceof Bundle) {
                    // Passing the result back to toBundle would store these nested maps through
                    // its Serializable branch, since HashMap is Serializable, rather than as
                    // Bundles.
                    map.put(key, bundleToMap((Bundle) obj));
                } else {
                    map.put(key, obj);
                }
            }
            return map;
        } catch (Exception e) {
            return null;
        }
    }
}
