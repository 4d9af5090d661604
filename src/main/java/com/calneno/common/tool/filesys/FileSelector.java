/*
 * Keeps one pending callback. Every start answers any earlier callback with null before replacing
 * it, and deliver clears the field before calling, so each callback is answered at most once. A
 * result carries the clip data URIs when several were chosen, else the single data URI, else null.
 */
package com.calneno.common.tool.filesys;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.calneno.common.framework.concurrent.ResultCallback;

/**
 * Picks files (any type, or a recorded video) through the system's pickers; the host hands its
 * activity results to onActivityResult, which answers the pending callback once.
 */
public class FileSelector implements FilePicker {

    private static final int REQUEST_PICK_FILE = 0x5c01;
    private static final int REQUEST_PICK_VIDEO = 0x5c02;

    private final Activity activity;
    private ResultCallback<Uri[]> pending;

    public FileSelector(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void openPickFile(String accept, boolean multiple, ResultCallback<Uri[]> callback) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // A null or empty accept string means any type.
        intent.setType(TextUtils.isEmpty(accept) ? "*/*" : accept);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        // Wrapped in a chooser with a null title, so the user picks the app.
        start(Intent.createChooser(intent, null), REQUEST_PICK_FILE, callback);
    }

    public void openPickVideo(ResultCallback<Uri[]> callback) {
        start(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), REQUEST_PICK_VIDEO, callback);
    }

    private void start(Intent intent, int requestCode, ResultCallback<Uri[]> callback) {
        deliver(null);
        pending = callback;
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            deliver(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes belong to the host and leave the pending callback untouched.
        if (requestCode != REQUEST_PICK_FILE && requestCode != REQUEST_PICK_VIDEO) {
            return;
        }
        // A cancel, a failure or a missing result intent all deliver null.
        if (resultCode != Activity.RESULT_OK || data == null) {
            deliver(null);
            return;
        }
        ClipData clip = data.getClipData();
        // A multiple selection arrives as clip data; an empty clip falls back to the single URI.
        if (clip != null && clip.getItemCount() > 0) {
            Uri[] uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) {
                uris[i] = clip.getItemAt(i).getUri();
            }
            deliver(uris);
        } else {
            deliver(data.getData() == null ? null : new Uri[]{data.getData()});
        }
    }

    private void deliver(Uri[] uris) {
        ResultCallback<Uri[]> callback = pending;
        pending = null;
        if (callback != null) {
            callback.onResult(uris);
        }
    }
}
