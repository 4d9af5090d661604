/*
 * Holds what the photo browser displays: a title, a start position and a list of PhotosEntity,
 * each a photo URL with its caption, all filled through setters or JSON binding.
 */
package com.zentafen.m.model;

import java.util.List;

/**
 * What the photo browser shows: the photos, which one to start at, and a title. Stored as JSON
 * between the page that opens the browser and the browser.
 */
public class PhotosPluginInfo {

    private String title;
    /**
     * Position in photos of the photo shown first; a primitive, so it is 0 when never set, and
     * nothing here checks it against the list's size.
     */
    private int showIndex;
    private List<PhotosEntity> photos;

    public void setTitle(String title) {
        this.title = title;
    }

    public int getShowIndex() {
        return showIndex;
    }

    public void setShowIndex(int showIndex) {
        this.showIndex = showIndex;
    }

    public List<PhotosEntity> getPhotos() {
        return photos;
    }

    public void setPhotos(List<PhotosEntity> photos) {
        this.photos = photos;
    }

    /**
     * One photo: its URL (http, a file, or a data:image base64 URL) and a caption.
     */
    public static class PhotosEntity {

        private String url;
        private String description;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }
}
