/*
 * A Serializable photo record. Two photos are equal by server id when both have one, and otherwise
 * by a record id built from order, category, action, label and import time. createPlaceholder
 * copies a label's name and ids into an entry with status -2, which has no orderId, path or import
 * time. hashCode is constant so that both ways of matching stay consistent with it.
 */
package model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * One photo of a label, from the server or picked on the device. Status: -2 the "add" placeholder,
 * -1 just picked, 0 waiting, 1 failed, 2 uploading, 3 cancelled, 4 uploaded, 5 paused (offline or
 * stopped); the server sends -100 for stored photos, read as 4.
 */
public class PhotoData implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int STATUS_PLACEHOLDER = -2;

    public String orderId;
    public String name;
    public String categoryId;
    public String actionId;
    public String labelId;
    public String path;
    public String url;
    /**
     * Import time in milliseconds, as text; part of the record id.
     */
    public String timeImport;
    public String timeShot;
    public String latitude;
    public String longitude;
    public String address;
    /**
     * Server id of the picture.
     */
    public String id;
    public int status;
    public String token;
    public boolean isValidToken;
    public int progress;
    public long uploadTimeStart;
    public long uploadTimeEnd;

    public PhotoData() {
    }

    public PhotoData(int status) {
        this.status = status;
    }

    public static PhotoData createPlaceholder(LabelData label) {
        // A placeholder has no orderId or timeImport, so its record id contains "null" and ends in
        // 0.
        PhotoData placeholder = new PhotoData(STATUS_PLACEHOLDER);
        placeholder.name = label.labelName;
        placeholder.categoryId = label.categoryId;
        placeholder.actionId = label.actionId;
        placeholder.labelId = label.labelId;
        return placeholder;
    }

    public boolean isPlaceholder() {
        return status == STATUS_PLACEHOLDER;
    }

    public long getImportTime() {
        try {
            // An empty or non-numeric timeImport gives 0 instead of throwing, which keeps
            // getRecordId usable.
            return TextUtils.isEmpty(timeImport) ? 0 : Long.parseLong(timeImport);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getName() {
        return name;
    }

    /**
     * orderId_categoryId_actionId_labelId_timeImport, the same id the upload service gives the task
     * of this photo.
     */
    public String getRecordId() {
        // The pieces are joined as text, so a null field becomes "null". For example, order "o1",
        // category "c", action "a", label "l" and timeImport "1700" give "o1_c_a_l_1700".
        return orderId + "_" + categoryId + "_" + actionId + "_" + labelId + "_" + getImportTime();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PhotoData)) {
            return false;
        }
        PhotoData other = (PhotoData) o;
        // A server photo may arrive without its order and label ids, so the server id decides
        // when both sides have one.
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(other.id)) {
            return id.equals(other.id);
        }
        // Reached when either side lacks a server id, so a freshly picked photo and its uploaded
        // copy match only if every record-id part agrees.
        return getRecordId().equals(other.getRecordId());
    }

    /**
     * Equal photos may match by server id or by record id, so no field can feed the hash.
     */
    @Override
    public int hashCode() {
        // Hash sets and maps still find equal photos, but every photo lands in one bucket, so
        // lookups scan all entries.
        return PhotoData.class.hashCode();
    }
}
