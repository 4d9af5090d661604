/*
 * Starts the camera page for a result on behalf of the given activity; the result arrives in that
 * activity's onActivityResult under the caller's request code.
 */
package com.calneno.common.idcardcamera.camera;

import android.app.Activity;
import android.content.Intent;

/**
 * Takes a photo for a page: {@code CameraLauncher.with(activity).start(requestCode)}. The page
 * gets RESULT_OK in onActivityResult with the request code and the photo's path as the only entry
 * of the ArrayList&lt;String&gt; extra {@link #EXTRA_PATHS}; RESULT_CANCELED when no photo was taken.
 */
public class CameraLauncher {

    /**
     * The camera page builds its result with this same constant, so callers read the paths under
     * it.
     */
    public static final String EXTRA_PATHS = "param_data";

    private final Activity activity;

    private CameraLauncher(Activity activity) {
        this.activity = activity;
    }

    public static CameraLauncher with(Activity activity) {
        return new CameraLauncher(activity);
    }

    public void start(int requestCode) {
        activity.startActivityForResult(new Intent(activity, CameraLauncherActivity.class), requestCode);
    }
}
