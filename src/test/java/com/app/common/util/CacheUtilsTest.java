/*
 * Checks that CacheUtils.cleanInternalData empties the app's cache directory but keeps the
 * directory itself, and clears both a named preference file and the default one. The test seeds a
 * nested cache file and one key in each preference store, runs the cleanup, and then checks the
 * directory listing and both keys.
 */
package com.app.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calneno.common.util.SpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CacheUtilsTest {
    @Test
    public void cleaningInternalDataEmptiesTheCacheAndEveryPreferenceFile() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File cached = new File(app.getCacheDir(), "img/a.tmp");
        // The img folder must exist before the write, because Files.write does not create parent
        // directories.
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[]{1});
        // commit writes at once, so both keys are stored before the cleanup runs.
        SpUtil.getPreferences("extra").edit().putString("k", "v").commit();
        SpUtil.getPreferences().edit().putString("k", "v").commit();

        CacheUtils.cleanInternalData();
        assertTrue(app.getCacheDir().isDirectory());
        assertEquals(0, app.getCacheDir().list().length);
        assertFalse(SpUtil.getPreferences("extra").contains("k"));
        assertFalse(SpUtil.getPreferences().contains("k"));
    }
}
