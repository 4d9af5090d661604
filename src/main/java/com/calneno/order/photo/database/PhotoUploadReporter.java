/*
 * Turns a finished upload task into a JSON analytics event named performance.photo.upload and
 * sends it through UploadTaskManager.notifyAnalysisEvent. Both methods add the same compression
 * and timing metrics. Success also adds the upload id, token and URL, while failure adds the error
 * code. Each key is added only when its source is present: a non-empty string, an existing file,
 * or times greater than zero. Any Exception during building or sending is printed and swallowed,
 * so it never reaches the caller.
 */
package com.calneno.order.photo.database;

import android.text.TextUtils;

import com.calneno.order.photo.aidl.UploadTaskManager;

import java.io.File;

import org.json.JSONObject;

public final class PhotoUploadReporter {

    private static final String performanceEventName = "performance.photo.upload";

    private static final String actionSuccess = "success";

    private static final String actionFail = "fail";

    /**
     * Does nothing for a null task. Otherwise it sends action "success" with whichever metrics and
     * upload results are available.
     */
    public static void reportSuccess(OrderPhotoUploadTaskInfo task) {
        if (task == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.putOpt("action", actionSuccess);
            if (!TextUtils.isEmpty(task.mRecordId)) {
                json.putOpt("record_id", task.mRecordId);
            }
            // compress
            if (!TextUtils.isEmpty(task.mPhotoCompressPath)) {
                File compressFile = new File(task.mPhotoCompressPath);
                if (compressFile.exists()) {
                    // File.length gives the compressed size in bytes, which is sent as a string.
                    json.putOpt("compress_length", String.valueOf(compressFile.length()));
                }
            }
            if (!TextUtils.isEmpty(task.mPhotoPath) && !TextUtils.isEmpty(task.mPhotoCompressPath)) {
                File file = new File(task.mPhotoPath);
                File compressFile = new File(task.mPhotoCompressPath);
                if (file.exists() && compressFile.exists()) {
                    // Example: an original of 2000 bytes and a compressed file of 500 bytes give
                    // 1.0 - 0.25 = 0.75, sent as "0.75". An empty original makes the double
                    // division infinite or NaN, and that text is what gets sent. The number is
                    // formatted with the default locale.
                    double compressRate = 1.0 - (double) compressFile.length() / file.length();
                    json.putOpt("compress_rate", String.format("%.2f", compressRate));
                }
            }
            // Both ends must be positive, so the -1 default leaves the key out. Example: start
            // 1000 and end 1600 give "600".
            if (task.mPhotoCompressTimeStart > 0 && task.mPhotoCompressTimeEnd > 0) {
                json.putOpt("compress_interval", String.valueOf(task.mPhotoCompressTimeEnd - task.mPhotoCompressTimeStart));
            }
            // upload
            if (task.mPhotoUploadTimeStart > 0 && task.mPhotoUploadTimeEnd > 0) {
                json.putOpt("upload_interval", String.valueOf(task.mPhotoUploadTimeEnd - task.mPhotoUploadTimeStart));
            }
            // compress + upload
            if (task.mPhotoCompressTimeStart > 0 && task.mPhotoUploadTimeEnd > 0) {
                json.putOpt("task_interval", String.valueOf(task.mPhotoUploadTimeEnd - task.mPhotoCompressTimeStart));
            }
            // upload
            if (!TextUtils.isEmpty(task.mPhotoUploadId)) {
                json.putOpt("upload_id", task.mPhotoUploadId);
            }
            if (!TextUtils.isEmpty(task.mPhotoUploadToken)) {
                json.putOpt("upload_token", task.mPhotoUploadToken);
            }
            if (!TextUtils.isEmpty(task.mPhotoUploadSuccessUrl)) {
                json.putOpt("upload_url", task.mPhotoUploadSuccessUrl);
            }
            // Success and failure use the same event name and are told apart by the "action" key.
            UploadTaskManager.getInstance().notifyAnalysisEvent(performanceEventName, json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends action "fail" with the same compression and timing metrics as a success report. It
     * leaves out the upload id, token and URL.
     */
    public static void reportFailure(OrderPhotoUploadTaskInfo task) {
        if (task == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.putOpt("action", actionFail);
            if (!TextUtils.isEmpty(task.mRecordId)) {
                json.putOpt("record_id", task.mRecordId);
            }
            // compress
            if (!TextUtils.isEmpty(task.mPhotoCompressPath)) {
                File compressFile = new File(task.mPhotoCompressPath);
                if (compressFile.exists()) {
                    json.putOpt("compress_length", String.valueOf(compressFile.length()));
                }
            }
            if (!TextUtils.isEmpty(task.mPhotoPath) && !TextUtils.isEmpty(task.mPhotoCompressPath)) {
                File file = new File(task.mPhotoPath);
                File compressFile = new File(task.mPhotoCompressPath);
                if (file.exists() && compressFile.exists()) {
                    double compressRate = 1.0 - (double) compressFile.length() / file.length();
                    json.putOpt("compress_rate", String.format("%.2f", compressRate));
                }
            }
            if (task.mPhotoCompressTimeStart > 0 && task.mPhotoCompressTimeEnd > 0) {
                json.putOpt("compress_interval", String.valueOf(task.mPhotoCompressTimeEnd - task.mPhotoCompressTimeStart));
            }
            // upload
            if (task.mPhotoUploadTimeStart > 0 && task.mPhotoUploadTimeEnd > 0) {
                json.putOpt("upload_interval", String.valueOf(task.mPhotoUploadTimeEnd - task.mPhotoUploadTimeStart));
            }
            // compress + upload
            if (task.mPhotoCompressTimeStart > 0 && task.mPhotoUploadTimeEnd > 0) {
                json.putOpt("task_interval", String.valueOf(task.mPhotoUploadTimeEnd - task.mPhotoCompressTimeStart));
            }
            // error_code
            if (task.errorCode > 0) {
                json.putOpt("error_code", task.errorCode);
            }
            UploadTaskManager.getInstance().notifyAnalysisEvent(performanceEventName, json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
