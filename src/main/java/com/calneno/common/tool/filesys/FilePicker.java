/*
 * Contract for picking files: openPickFile starts a pick, and the host page must forward its
 * activity results so the callback gets the URIs.
 */
package com.calneno.common.tool.filesys;

import android.content.Intent;
import android.net.Uri;

import com.calneno.common.framework.concurrent.ResultCallback;

/**
 * Picks files for a page; the page hands its activity results to onActivityResult.
 */
public interface FilePicker {

    void openPickFile(String title, boolean multiple, ResultCallback<Uri[]> callback);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
