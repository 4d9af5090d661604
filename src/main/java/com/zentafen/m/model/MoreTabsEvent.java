/*
 * Carries a page's request for extra tabs: the JSON body is read into a list of DataEntity, one
 * per tab in the order sent, each with its title, URL and whether it is the active one. Both
 * classes are Serializable, so the event can go through Java serialization.
 */
package com.zentafen.m.model;

import java.io.Serializable;
import java.util.List;

/**
 * The tabs a page asks its multi-page browser to show, as the page sends them:
 * {"data":[{"title":"...","url":"...","active":true}, ...]}.
 */
public class MoreTabsEvent implements Serializable {

    private List<DataEntity> data;

    public List<DataEntity> getData() {
        return data;
    }

    public void setData(List<DataEntity> data) {
        this.data = data;
    }

    public static class DataEntity implements Serializable {
        private String title;
        private String url;
        /**
         * A primitive, so it reads false when never set.
         */
        private boolean active;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public boolean isActive() {
            return active;
        }
    }
}
