/*
 * Reads one stored byte range of a compressed photo and persists that range's segment info.
 * UploadTask creates these, calls readContentBase64 once per send, and calls save after each state
 * change so the segment row always reflects the latest state.
 */
package com.calneno.order.photo.upload;

import android.util.Base64;

import com.calneno.order.photo.database.OrderPhotoUploadDbHelper;
import com.calneno.order.photo.database.OrderPhotoUploadTaskSegmentInfo;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One byte range of a compressed photo, uploaded on its own so an interrupted upload resumes at
 * the first segment not yet stored.
 */
public class UploadSegmentTask {

    private final OrderPhotoUploadTaskSegmentInfo segmentInfo;

    public UploadSegmentTask(OrderPhotoUploadTaskSegmentInfo segmentInfo) {
        this.segmentInfo = segmentInfo;
    }

    public OrderPhotoUploadTaskSegmentInfo getSegmentInfo() {
        return segmentInfo;
    }

    /**
     * The segment's bytes [start, end) of its file, in Base64.
     */
    String readContentBase64() throws IOException {
        long start = segmentInfo.mTaskSegmentByteStart;
        // The int cast holds because UploadTask builds ranges of at most SEGMENT_SIZE bytes; for
        // example, the range 524288 to 614400 gives 90112 bytes.
        int length = (int) (segmentInfo.mTaskSegmentByteEnd - start);
        byte[] bytes = new byte[length];
        try (RandomAccessFile file = new RandomAccessFile(segmentInfo.mTaskSegmentFilePath, "r")) {
            file.seek(start);
            // readFully throws when the file ends before the range does, so a shortened file fails
            // the read instead of sending a partial segment.
            file.readFully(bytes);
        }
        // NO_WRAP keeps the Base64 text on one line, with no inserted line breaks.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    void save() {
        try {
            // Failures are only printed, so callers never learn that a write failed.
            OrderPhotoUploadDbHelper.getInstance().getTaskSegmentInfoDao().createOrUpdate(segmentInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
