/*
 * Row model for one photo upload task, mapped by ORMLite to the order_photo_upload_task_info table
 * and made Parcelable so it can be passed between Android components. record_id is the primary
 * key, and PhotoUploadRecordIds fills it from the order, category, action and label ids plus the
 * import time. The compress and upload times default to -1, and PhotoUploadReporter reads them
 * only when they are positive. errorCode is neither a column nor written to the parcel, so an
 * object rebuilt from the database or from a parcel starts again at -1.
 */
package com.calneno.order.photo.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@SuppressWarnings("unused")
@DatabaseTable(tableName = "order_photo_upload_task_info")
public class OrderPhotoUploadTaskInfo implements Parcelable {

    /**
     * Primary key set by PhotoUploadRecordIds.buildRecordId. Two tasks with the same order,
     * category, action, label and import time produce the same key and so map to one row.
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

    /**
     * buildRecordId rejects values of zero or less. A task whose import time keeps this -1 default
     * therefore gets no record id.
     */
    @DatabaseField(columnName = "photo_import_time", canBeNull = false, defaultValue = "-1")
    public long mPhotoImportTime;

    @DatabaseField(columnName = "photo_path", canBeNull = false, defaultValue = "")
    public String mPhotoPath;

    /**
     * PhotoUploadReporter reads this file's length for compress_length and compares it with the
     * original at mPhotoPath to get compress_rate.
     */
    @DatabaseField(columnName = "photo_compress_path", canBeNull = true, defaultValue = "")
    public String mPhotoCompressPath;

    @DatabaseField(columnName = "photo_take_time", canBeNull = true, defaultValue = "")
    public String mPhotoTakeTime;

    @DatabaseField(columnName = "photo_take_place", canBeNull = true, defaultValue = "")
    public String mPhotoTakePlace;

    @DatabaseField(columnName = "photo_take_latitude", canBeNull = true, defaultValue = "")
    public String mPhotoTakeLatitude;

    @DatabaseField(columnName = "photo_take_longitude", canBeNull = true, defaultValue = "")
    public String mPhotoTakeLongitude;

    @DatabaseField(columnName = "photo_take_name", canBeNull = true, defaultValue = "")
    public String mPhotoTakeName;

    /**
     * PhotoUploadTaskLog passes this value to TaskStateFormatter when it writes the state.
     */
    @DatabaseField(columnName = "task_state", canBeNull = false, defaultValue = "0")
    public int mTaskState;

    @DatabaseField(columnName = "task_progress", canBeNull = false, defaultValue = "0")
    public int mTaskProgress;

    /**
     * -1 means the time is unset. The reporter computes an interval only when both of its ends are
     * greater than zero.
     */
    @DatabaseField(columnName = "photo_compress_time_start", canBeNull = false, defaultValue = "-1")
    public long mPhotoCompressTimeStart;

    @DatabaseField(columnName = "photo_compress_time_end", canBeNull = false, defaultValue = "-1")
    public long mPhotoCompressTimeEnd;

    @DatabaseField(columnName = "photo_upload_time_start", canBeNull = false, defaultValue = "-1")
    public long mPhotoUploadTimeStart;

    @DatabaseField(columnName = "photo_upload_time_end", canBeNull = false, defaultValue = "-1")
    public long mPhotoUploadTimeEnd;

    @DatabaseField(columnName = "photo_upload_id", canBeNull = true, defaultValue = "")
    public String mPhotoUploadId;

    /**
     * PhotoUploadTaskLog skips the task unless this value is non-empty. The success report sends
     * it when it is present.
     */
    @DatabaseField(columnName = "photo_upload_token", canBeNull = false, defaultValue = "")
    public String mPhotoUploadToken;

    @DatabaseField(columnName = "photo_upload_success_url", canBeNull = true, defaultValue = "")
    public String mPhotoUploadSuccessUrl;

    /**
     * 错误码，该值为临时字段，不做持久化存储
     */
    public int errorCode = -1;

    /**
     * Restores the -1 default. reportFailure adds error_code only when the value is greater than
     * zero, so after a reset the failure report has no error_code.
     */
    public void resetErrorCode() {
        errorCode = -1;
    }

    public OrderPhotoUploadTaskInfo() {

    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes 22 fields in a fixed order that the Parcel constructor reads back in the same order.
     * A field added here must be added at the same position there, or every later field is read
     * wrongly. errorCode is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mRecordId);
        dest.writeString(this.mOrderId);
        dest.writeString(this.mPhotoCategoryId);
        dest.writeString(this.mPhotoActionId);
        dest.writeString(this.mPhotoLabelId);
        dest.writeLong(this.mPhotoImportTime);
        dest.writeString(this.mPhotoPath);
        dest.writeString(this.mPhotoCompressPath);
        dest.writeString(this.mPhotoTakeTime);
        dest.writeString(this.mPhotoTakePlace);
        dest.writeString(this.mPhotoTakeLatitude);
        dest.writeString(this.mPhotoTakeLongitude);
        dest.writeString(this.mPhotoTakeName);
        dest.writeInt(this.mTaskState);
        dest.writeInt(this.mTaskProgress);
        dest.writeLong(this.mPhotoCompressTimeStart);
        dest.writeLong(this.mPhotoCompressTimeEnd);
        dest.writeLong(this.mPhotoUploadTimeStart);
        dest.writeLong(this.mPhotoUploadTimeEnd);
        dest.writeString(this.mPhotoUploadId);
        dest.writeString(this.mPhotoUploadToken);
        dest.writeString(this.mPhotoUploadSuccessUrl);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. Fields that are not read,
     * including errorCode, keep their initializers.
     */
    protected OrderPhotoUploadTaskInfo(Parcel in) {
        this.mRecordId = in.readString();
        this.mOrderId = in.readString();
        this.mPhotoCategoryId = in.readString();
        this.mPhotoActionId = in.readString();
        this.mPhotoLabelId = in.readString();
        this.mPhotoImportTime = in.readLong();
        this.mPhotoPath = in.readString();
        this.mPhotoCompressPath = in.readString();
        this.mPhotoTakeTime = in.readString();
        this.mPhotoTakePlace = in.readString();
        this.mPhotoTakeLatitude = in.readString();
        this.mPhotoTakeLongitude = in.readString();
        this.mPhotoTakeName = in.readString();
        this.mTaskState = in.readInt();
        this.mTaskProgress = in.readInt();
        this.mPhotoCompressTimeStart = in.readLong();
        this.mPhotoCompressTimeEnd = in.readLong();
        this.mPhotoUploadTimeStart = in.readLong();
        this.mPhotoUploadTimeEnd = in.readLong();
        this.mPhotoUploadId = in.readString();
        this.mPhotoUploadToken = in.readString();
        this.mPhotoUploadSuccessUrl = in.readString();
    }

    /**
     * Android uses this creator to rebuild tasks, and arrays of tasks, from a Parcel.
     */
    public static final Creator<OrderPhotoUploadTaskInfo> CREATOR = new Creator<OrderPhotoUploadTaskInfo>() {
        @Override
        public OrderPhotoUploadTaskInfo createFromParcel(Parcel source) {
            return new OrderPhotoUploadTaskInfo(source);
        }

        @Override
        public OrderPhotoUploadTaskInfo[] newArray(int size) {
            return new OrderPhotoUploadTaskInfo[size];
        }
    };

}
