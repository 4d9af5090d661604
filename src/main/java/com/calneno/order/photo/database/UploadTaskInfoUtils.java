/*
 * Exposes record id building to clients that create task infos, by passing the info straight to
 * PhotoUploadRecordIds.buildRecordId and returning its result unchanged.
 */
package com.calneno.order.photo.database;

/**
 * Helpers for clients that build task infos.
 */
public final class UploadTaskInfoUtils {

    private UploadTaskInfoUtils() {
    }

    /**
     * Sets mRecordId from the order, category, action and label ids and the import time, the id
     * the service keys its tasks by. Returns it, or null when a part is missing.
     */
    public static String fillRecordId(OrderPhotoUploadTaskInfo info) {
        return PhotoUploadRecordIds.buildRecordId(info);
    }
}
