/*
 * Checks BundleUtils under Robolectric. A JSONObject turns into a Bundle and back without changing
 * any value's text form. A Map turns into a Bundle that keeps only the values a Bundle can hold.
 */
package com.app.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BundleUtilsTest {
    @Test
    public void jsonBecomesABundleAndComesBackTheSame() throws Exception {
        JSONObject json = new JSONObject("{\"s\":\"a\",\"n\":3,\"d\":1.5,\"b\":true,\"nil\":null,"
                + "\"list\":[1,\"x\",{\"k\":2}],\"o\":{\"k\":\"v\"}}");
        Bundle bundle = BundleUtils.jsonToBundle(json);
        // A whole JSON number is read back with getInt, so it is stored as an int.
        assertEquals(3, bundle.getInt("n"));
        // JSON null keeps its key in the Bundle.
        assertTrue(bundle.containsKey("nil"));
        assertEquals("v", bundle.getBundle("o").getString("k"));
        // A JSON array becomes one serializable List. Its nested object becomes a Map, not a
        // Bundle as the top-level "o" does.
        assertEquals(Arrays.asList(1, "x", Map.of("k", 2)), bundle.getSerializable("list"));

        JSONObject back = BundleUtils.bundleToJson(bundle);
        assertEquals(json.length(), back.length());
        for (String key : Arrays.asList("s", "n", "d", "b", "nil", "list", "o")) {
            // Values compare by toString, so an int and a JSON null must both come back in the
            // same text form.
            assertEquals(key, json.get(key).toString(), back.get(key).toString());
        }
    }

    @Test
    public void aMapBecomesABundleKeepingWhatABundleCanHold() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("s", "a");
        map.put("nil", null);
        map.put("", "no key");
        map.put("ids", new int[]{1, 2});
        map.put("points", new ArrayList<>(List.of(new Point(1, 2))));
        map.put("names", new ArrayList<>(List.of("x")));
        map.put("inner", BundleUtils.toBundle(new HashMap<>(Map.of("k", 7L))));
        map.put("object", new Object());
        Bundle bundle = BundleUtils.toBundle(map);
        // Eight entries go in and six come out; the test checks only that the plain Object is
        // among those dropped.
        assertEquals(6, bundle.size());
        assertFalse(bundle.containsKey("object"));
        // Points go in as a parcelable list, Strings as a serializable one.
        assertEquals(new Point(1, 2), bundle.<Point>getParcelableArrayList("points").get(0));
        assertEquals(List.of("x"), bundle.getSerializable("names"));

        HashMap<String, Object> back = BundleUtils.bundleToMap(bundle);
        // The nested Bundle comes back as a Map, and 7L stays a Long.
        assertEquals(Map.of("k", 7L), back.get("inner"));
        assertNull(back.get("nil"));
        assertEquals("a", back.get("s"));
    }
}
