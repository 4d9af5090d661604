/*
 * Stand-in for com.umeng.socialize.media.BaseMediaObject of the Umeng share SDK (not served): the
 * title, description and thumbnail every shared medium has.
 */
package com.umeng.socialize.media;

public abstract class BaseMediaObject {
    private String title;
    private String description;
    private UMImage thumb;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }
}
