/*
 * Serializable description of one media entry: type, id, description, URL and cover URL fixed at
 * construction, plus a mutable event code, source string and optional photo metadata. The nested
 * MediaInfo carries location, shot time, a delete permission and a file name, which it derives on
 * first request from the URL or local path when none was set. EventType limits the event code to
 * the six EVENT_ constants for lint checks only.
 */
package com.zentafen.m.feature.mediaviewer;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.IntDef;

import java.io.File;
import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Description ：预览项
 */
public class MediaViewerItem implements Serializable {
    private static final long serialVersionUID = 6423466747102005743L;

    /**
     * Allowed values for the event field, as listed in EventType.
     */
    public static final int EVENT_1 = 1;
    public static final int EVENT_4 = 4;
    public static final int EVENT_2 = 2;
    public static final int EVENT_5 = 5;
    public static final int EVENT_3 = 3;
    public static final int EVENT_6 = 6;

    // -------- body ----------

    private MediaType mMediaViewerDataItemType;
    private String mId;
    private String mDes;
    private String mUrl;
    private String mCover;
    private int event;
    private String from;


    public void setExif(MediaInfo exif) {
        mExif = exif;
    }

    /**
     * Optional metadata; when it is non-null, the image fragment shows the metadata panel instead
     * of the plain description.
     */
    private MediaInfo mExif;

    public MediaViewerItem(MediaType type, String id, String des, String url, String cover) {
        mMediaViewerDataItemType = type;
        mId = id;
        mDes = des;
        mUrl = url;
        mCover = cover;

    }

    public String getCover() {
        return mCover;
    }

    public String getDes() {
        return mDes;
    }

    @EventType
    public int getEvent() {
        return event;
    }

    public MediaInfo getExif() {
        return mExif;
    }

    public String getFrom() {
        return from;
    }

    public String getId() {
        return mId;
    }

    public MediaType getType() {
        return mMediaViewerDataItemType;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setEvent(@EventType int event) {
        this.event = event;
    }

    public void setFrom(String from) {
        this.from = from;
    }


    /**
     * Photo metadata held as public string fields that are filled in directly; every field may be
     * null or empty.
     */
    public static class MediaInfo implements Serializable {
        public String id;
        public String url;
        public String path;

        public String latitude;
        public String longitude;

        public String address;
        public String timeShot;
        /**
         * Decides whether the image fragment's menu offers a delete entry.
         */
        public boolean canDelete;
        public String name;

        /**
         * Fills name on the first call while it is empty: a non-empty url wins, giving its last
         * path segment (a URL ending in /photos/b.jpg gives b.jpg); otherwise the file name of
         * path is used. The result is cached in name, so later changes to url or path are not
         * picked up. If both sources are empty, or the URL has no path, the result can still be
         * null or empty.
         */
        public String getName() {
            if (TextUtils.isEmpty(name)) {
                if (!TextUtils.isEmpty(url)) {
                    try {
                        name = Uri.parse(url).getLastPathSegment();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!TextUtils.isEmpty(path)) {
                    try {
                        name = new File(path).getName();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return name;
        }
    }

    /**
     * SOURCE retention means the constraint exists only for lint at compile time; at runtime event
     * is a plain int.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({EVENT_1, EVENT_4, EVENT_2, EVENT_5, EVENT_3, EVENT_6})
    public @interface EventType {
    }

}
