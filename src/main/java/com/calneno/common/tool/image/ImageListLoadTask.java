/*
 * Snapshots the map, then on a background thread copies each source to its target in turn with
 * ImageLoadTask.copy. The list of targets that succeeded is posted to the main looper. The
 * callback is read only after the copies, so one set late still receives the list.
 */
package com.calneno.common.tool.image;

import android.os.Handler;
import android.os.Looper;

import androidx.collection.ArrayMap;

import com.calneno.common.framework.concurrent.ResultCallback;
import com.calneno.common.tool.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies several images (source to target path) off the main thread, one after another; the
 * callback gets the target paths that were written, on the main thread.
 */
public class ImageListLoadTask {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private ResultCallback<List<String>> callback;

    public ImageListLoadTask setCallback(ResultCallback<List<String>> callback) {
        this.callback = callback;
        return this;
    }

    public void load(ArrayMap<String, String> sourceToTarget) {
        // The snapshot keeps later changes to the caller's map out of the running job.
        final ArrayMap<String, String> jobs = new ArrayMap<>(sourceToTarget);
        ThreadUtils.runInBackground(() -> {
            List<String> written = new ArrayList<>();
            for (int i = 0; i < jobs.size(); i++) {
                // A failed copy is skipped, and an empty map yields an empty list.
                if (ImageLoadTask.copy(jobs.keyAt(i), jobs.valueAt(i))) {
                    written.add(jobs.valueAt(i));
                }
            }
            ResultCallback<List<String>> cb = callback;
            if (cb != null) {
                MAIN.post(() -> cb.onResult(written));
            }
        });
    }
}
