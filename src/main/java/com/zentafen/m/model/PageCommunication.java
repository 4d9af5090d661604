/*
 * Serializable message passed between pages that pairs an action string with JavaScript content;
 * both are plain fields.
 */
package com.zentafen.m.model;

import java.io.Serializable;

/**
 * @Description 页面间通信
 */
public class PageCommunication implements Serializable{

    private String action;

    private String jsContent;

    public String getAction() {
        return action;
    }

    public String getJsContent() {
        return jsContent;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setJsContent(String jsContent) {
        this.jsContent = jsContent;
    }

}
