/*
 * Event carrying a page id and that page's main View through plain getters and setters.
 */
package com.zentafen.m.model;

import android.view.View;

import java.io.Serializable;

public class PageVisibilityEvent implements Serializable {

    private String pageId; // 页面ID

    private View mainView; //主视图

    public View getMainView() {
        return mainView;
    }

    public String getPageId() {
        return pageId;
    }

    public void setMainView(View mainView) {
        this.mainView = mainView;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
}
