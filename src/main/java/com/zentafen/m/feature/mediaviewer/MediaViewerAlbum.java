/*
 * Serializable holder for a list of media items plus a title, a theme string and the index of the
 * item to show first. Every field is set once in the constructor and only read afterwards; the
 * list is stored as the same reference the caller passed in.
 */
package com.zentafen.m.feature.mediaviewer;

import java.io.Serializable;
import java.util.List;

/**
 * Description ：相册
 */
public class MediaViewerAlbum implements Serializable {

    private static final long serialVersionUID = -8044697895171657919L;

    private String mTitle;
    private String mTheme;
    private List<MediaViewerItem> mMediaViewerDataItems;
    /**
     * Index into the item list; the constructor does not check it against the list size.
     */
    private int mShowIndex;

    public MediaViewerAlbum(String title, String theme, List<MediaViewerItem> items, int showIndex) {
        mTitle = title;
        mTheme = theme;
        mMediaViewerDataItems = items;
        mShowIndex = showIndex;
    }

    public List<MediaViewerItem> getItems() {
        return mMediaViewerDataItems;
    }

    public int getShowIndex() {
        return mShowIndex;
    }

    public String getTheme() {
        return mTheme;
    }

    public String getTitle() {
        return mTitle;
    }
}
