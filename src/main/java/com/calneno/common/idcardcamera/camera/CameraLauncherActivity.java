/*
 * Chooses a file in the camera directory under the storage root and asks the capture intent to
 * write there. On return it reports the file's path, or a cancel, and finishes. The path survives
 * recreation through the saved state, so the result can still be matched to the file.
 */
package com.calneno.common.idcardcamera.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.calneno.common.util.AppMarketUtils;
import com.calneno.common.util.PathUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A page without a view that has the system camera save a photo into the app's directory and
 * hands the photo's path back to the page that started {@link CameraLauncher}.
 */
public class CameraLauncherActivity extends Activity {

    private static final int REQUEST_CAPTURE = 0x1dca;
    private static final String STATE_FILE = "file";

    private File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the capture is already under way, so only the path is restored and the
        // camera is not started again. photoFile stays null if no path was saved.
        if (savedInstanceState != null) {
            String path = savedInstanceState.getString(STATE_FILE);
            photoFile = path == null ? null : new File(path);
            return;
        }
        // Named from the current time to the second; Locale.US keeps the digits ASCII.
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        photoFile = new File(new File(PathUtils.getStorageRootDir(), "camera"), name);
        try {
            startActivityForResult(AppMarketUtils.getCaptureIntent(photoFile), REQUEST_CAPTURE);
        } catch (ActivityNotFoundException | SecurityException e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) {
            outState.putString(STATE_FILE, photoFile.getAbsolutePath());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        // RESULT_OK alone is not enough: a missing file also has length 0, so only a written,
        // non-empty file is reported.
        if (resultCode == RESULT_OK && photoFile != null && photoFile.length() > 0) {
            ArrayList<String> paths = new ArrayList<>();
            paths.add(photoFile.getAbsolutePath());
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(CameraLauncher.EXTRA_PATHS, paths));
        } else {
            if (photoFile != null) {
                // Any empty or partial file is removed, so a cancel leaves nothing behind.
                photoFile.delete();
            }
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
