/*
 * Builds the string keys for upload rows by joining the order, category, action and label ids and
 * the import time with "_". The segment key adds the segment index at the end. The two build
 * methods also store the key in the object's mRecordId, while buildRecordIdPrefix only returns it.
 * When input is invalid they return null and leave mRecordId as it was.
 */
package com.calneno.order.photo.database;

import android.text.TextUtils;

public class PhotoUploadRecordIds {

    /**
     * Example: order "A1", category "C", action "P", label "L" and import time 1700 give
     * "A1_C_P_L_1700". That string becomes the task's mRecordId.
     */
    public static String buildRecordId(OrderPhotoUploadTaskInfo task) {
        if (task == null) {
            return null;
        }
        final String orderId = task.mOrderId;
        final String photoCategoryId = task.mPhotoCategoryId;
        final String photoActionId = task.mPhotoActionId;
        final String photoLabelId = task.mPhotoLabelId;
        final long photoImportTime = task.mPhotoImportTime;
        // Returns null if any of the four ids is null or empty, or if the import time is zero or
        // less, which includes the -1 default.
        if (TextUtils.isEmpty(orderId) || TextUtils.isEmpty(photoCategoryId) || TextUtils.isEmpty(photoActionId)
                || TextUtils.isEmpty(photoLabelId) || photoImportTime <= 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(orderId).append("_");
        builder.append(photoCategoryId).append("_");
        builder.append(photoActionId).append("_");
        builder.append(photoLabelId).append("_");
        builder.append(photoImportTime);
        String recordId = builder.toString();
        task.mRecordId = recordId;
        return recordId;
    }

    /**
     * With the fields from the task example and segment index 2, the result is "A1_C_P_L_1700_2".
     * Index 0 is accepted and negative indexes are rejected.
     */
    public static String buildSegmentRecordId(OrderPhotoUploadTaskSegmentInfo task) {
        if (task == null) {
            return null;
        }
        final String orderId = task.mOrderId;
        final String photoCategoryId = task.mPhotoCategoryId;
        final String photoActionId = task.mPhotoActionId;
        final String photoLabelId = task.mPhotoLabelId;
        final long photoImportTime = task.mPhotoImportTime;
        final int taskSegmentIndex = task.mTaskSegmentIndex;
        if (TextUtils.isEmpty(orderId) || TextUtils.isEmpty(photoCategoryId) || TextUtils.isEmpty(photoActionId)
                || TextUtils.isEmpty(photoLabelId) || photoImportTime <= 0 || taskSegmentIndex < 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(orderId).append("_");
        builder.append(photoCategoryId).append("_");
        builder.append(photoActionId).append("_");
        builder.append(photoLabelId).append("_");
        builder.append(photoImportTime).append("_");
        builder.append(taskSegmentIndex);
        String recordId = builder.toString();
        task.mRecordId = recordId;
        return recordId;
    }

    /**
     * Builds the same string that buildRecordId gives for a task with the same identifying fields,
     * without changing the segment. A segment's own key is this prefix followed by "_" and its
     * index.
     */
    public static String buildRecordIdPrefix(OrderPhotoUploadTaskSegmentInfo task) {
        if (task == null) {
            return null;
        }
        final String orderId = task.mOrderId;
        final String photoCategoryId = task.mPhotoCategoryId;
        final String photoActionId = task.mPhotoActionId;
        final String photoLabelId = task.mPhotoLabelId;
        final long photoImportTime = task.mPhotoImportTime;
        if (TextUtils.isEmpty(orderId) || TextUtils.isEmpty(photoCategoryId) || TextUtils.isEmpty(photoActionId)
                || TextUtils.isEmpty(photoLabelId) || photoImportTime <= 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(orderId).append("_");
        builder.append(photoCategoryId).append("_");
        builder.append(photoActionId).append("_");
        builder.append(photoLabelId).append("_");
        builder.append(photoImportTime);
        return builder.toString();
    }

}
