/*
 * Row model for one segment of a photo upload, stored in the order_photo_upload_task_segment_info
 * table and Parcelable like the task. It repeats the task's identifying fields (order, category,
 * action and label ids plus import time), so PhotoUploadRecordIds can build a segment key that
 * extends the task's key with the segment index. The segment also keeps its byte range, the
 * segment count, state, progress, timing and retry count. uploadToken and errorCode are neither
 * columns nor parcelled, so they exist only in memory.
 */
package com.calneno.order.photo.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@SuppressWarnings("unused")
@DatabaseTable(tableName = "order_photo_upload_task_segment_info")
public class OrderPhotoUploadTaskSegmentInfo implements Parcelable {

    /**
     * Primary key set by PhotoUploadRecordIds.buildSegmentRecordId. It is the task's key followed
     * by "_" and the segment index.
     */
    @DatabaseField(columnName = "record_id", id = true)
    public String mRecordId;

    @DatabaseField(columnName = "order_id", canBeNull = false, defaultValue = "")
    public String mOrderId;

    @DatabaseField(columnName = "photo_category_id", canBeNull = false, defaultValue = "")
    public String mPhotoCategoryId;

    @DatabaseField(columnName = "photo_action_id", canBeNull = false, defaultValue = "")
    public String mPhotoActionId;

    @DatabaseField(columnName = "photo_label_id", canBeNull = false, defaultValue = "")
    public String mPhotoLabelId;

    @DatabaseField(columnName = "photo_import_time", canBeNull = false, defaultValue = "-1")
    public long mPhotoImportTime;

    /**
     * buildSegmentRecordId rejects negative values, so a segment that keeps this -1 default gets
     * no record id. Index 0 is accepted.
     */
    @DatabaseField(columnName = "task_segment_index", canBeNull = false, defaultValue = "-1")
    public int mTaskSegmentIndex;

    @DatabaseField(columnName = "task_segment_file_path", canBeNull = false, defaultValue = "")
    public String mTaskSegmentFilePath;

    @DatabaseField(columnName = "task_segment_count", canBeNull = false, defaultValue = "0")
    public int mTaskSegmentCount;

    @DatabaseField(columnName = "task_segment_state", canBeNull = false, defaultValue = "0")
    public int mTaskSegmentState;

    @DatabaseField(columnName = "task_segment_progress", canBeNull = false, defaultValue = "0")
    public int mTaskSegmentProgress;

    /**
     * Start and end of this segment's byte range within the file. -1 marks the value as unset.
     */
    @DatabaseField(columnName = "task_segment_byte_start", canBeNull = false, defaultValue = "-1")
    public long mTaskSegmentByteStart;

    @DatabaseField(columnName = "task_segment_byte_end", canBeNull = false, defaultValue = "-1")
    public long mTaskSegmentByteEnd;

    /**
     * -1 marks an unset time, as it does for the task's timing fields.
     */
    @DatabaseField(columnName = "task_segment_time_start", canBeNull = false, defaultValue = "-1")
    public long mTaskSegmentTimeStart;

    @DatabaseField(columnName = "task_segment_time_end", canBeNull = false, defaultValue = "-1")
    public long mTaskSegmentTimeEnd;

    /**
     * Starts at 0 for a new row and is stored with the segment, so the count survives a reload
     * from the database.
     */
    @DatabaseField(columnName = "task_segment_retry_count", canBeNull = false, defaultValue = "0")
    public int mTaskSegmentRetryCount;

    /**
     * Not a database field and not parcelled, so a segment loaded or unparcelled has null here
     * until it is set again. logSegmentInfo skips any segment whose token is empty.
     */
    public String uploadToken;

    /**
     * 错误码，该值为临时字段，不做持久化存储
     */
    public int errorCode = -1;

    /**
     * Restores the -1 default that marks no error.
     */
    public void resetErrorCode() {
        errorCode = -1;
    }

    public OrderPhotoUploadTaskSegmentInfo() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes 16 fields in a fixed order that the Parcel constructor mirrors. uploadToken and
     * errorCode are left out.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mRecordId);
        dest.writeString(this.mOrderId);
        dest.writeString(this.mPhotoCategoryId);
        dest.writeString(this.mPhotoActionId);
        dest.writeString(this.mPhotoLabelId);
        dest.writeLong(this.mPhotoImportTime);
        dest.writeInt(this.mTaskSegmentIndex);
        dest.writeString(this.mTaskSegmentFilePath);
        dest.writeInt(this.mTaskSegmentCount);
        dest.writeInt(this.mTaskSegmentState);
        dest.writeInt(this.mTaskSegmentProgress);
        dest.writeLong(this.mTaskSegmentByteStart);
        dest.writeLong(this.mTaskSegmentByteEnd);
        dest.writeLong(this.mTaskSegmentTimeStart);
        dest.writeLong(this.mTaskSegmentTimeEnd);
        dest.writeInt(this.mTaskSegmentRetryCount);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. A change to one method must
     * be made at the same position in the other.
     */
    protected OrderPhotoUploadTaskSegmentInfo(Parcel in) {
        this.mRecordId = in.readString();
        this.mOrderId = in.readString();
        this.mPhotoCategoryId = in.readString();
        this.mPhotoActionId = in.readString();
        this.mPhotoLabelId = in.readString();
        this.mPhotoImportTime = in.readLong();
        this.mTaskSegmentIndex = in.readInt();
        this.mTaskSegmentFilePath = in.readString();
        this.mTaskSegmentCount = in.readInt();
        this.mTaskSegmentState = in.readInt();
        this.mTaskSegmentProgress = in.readInt();
        this.mTaskSegmentByteStart = in.readLong();
        this.mTaskSegmentByteEnd = in.readLong();
        this.mTaskSegmentTimeStart = in.readLong();
        this.mTaskSegmentTimeEnd = in.readLong();
        this.mTaskSegmentRetryCount = in.readInt();
    }

    /**
     * Android uses this creator to rebuild segments, and arrays of segments, from a Parcel.
     */
    public static final Creator<OrderPhotoUploadTaskSegmentInfo> CREATOR = new Creator<OrderPhotoUploadTaskSegmentInfo>() {
        @Override
        public OrderPhotoUploadTaskSegmentInfo createFromParcel(Parcel source) {
            return new OrderPhotoUploadTaskSegmentInfo(source);
        }

        @Override
        public OrderPhotoUploadTaskSegmentInfo[] newArray(int size) {
            return new OrderPhotoUploadTaskSegmentInfo[size];
        }
    };

}
