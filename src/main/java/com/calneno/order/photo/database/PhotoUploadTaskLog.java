/*
 * Assembles multi-line text that describes a task or a segment (record id, formatted state,
 * progress, error code and upload token), followed by a caller's message. Each method returns
 * early for a null object or an empty message, and the task and segment versions also return early
 * when the record id or upload token is empty.
 */
package com.calneno.order.photo.database;

import android.text.TextUtils;

public class PhotoUploadTaskLog {

    private static final String logTag = "OrderPhotoUploadTaskLog";

    /**
     * Uses the task's stored mPhotoUploadToken, so any task saved with a token passes the token
     * check.
     */
    public static void logTaskInfo(OrderPhotoUploadTaskInfo task, String log) {
        if (task == null || TextUtils.isEmpty(log)) {
            return;
        }
        String recordId = task.mRecordId;
        String uploadToken = task.mPhotoUploadToken;
        if (TextUtils.isEmpty(recordId) || TextUtils.isEmpty(uploadToken)) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("RecordId = ").append(recordId).append(", \n");
        builder.append("TaskState = ").append(TaskStateFormatter.format(task.mTaskState)).append(", \n");
        builder.append("TaskProgress = ").append(task.mTaskProgress).append(", \n");
        builder.append("ErrorCode = ").append(task.errorCode).append(", \n");
        builder.append("UploadToken = ").append(uploadToken).append(", \n");
        builder.append("log = ").append(log);
    }

    /**
     * Uses the segment's in-memory uploadToken instead of a stored column. A segment loaded from
     * the database is skipped until that token is set on it again.
     */
    public static void logSegmentInfo(OrderPhotoUploadTaskSegmentInfo task, String log) {
        if (task == null || TextUtils.isEmpty(log)) {
            return;
        }
        String recordId = task.mRecordId;
        String uploadToken = task.uploadToken;
        if (TextUtils.isEmpty(recordId) || TextUtils.isEmpty(uploadToken)) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("RecordId = ").append(recordId).append(", \n");
        builder.append("TaskState = ").append(TaskStateFormatter.format(task.mTaskSegmentState)).append(", \n");
        builder.append("TaskProgress = ").append(task.mTaskSegmentProgress).append(", \n");
        builder.append("ErrorCode = ").append(task.errorCode).append(", \n");
        builder.append("UploadToken = ").append(uploadToken).append(", \n");
        builder.append("log = ").append(log);
    }

    /**
     * Needs only a non-empty message. No task fields are read.
     */
    public static void logMessage(String log) {
        if (TextUtils.isEmpty(log)) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(", ");
        builder.append("log = ").append(log);
    }

}
