/*
 * Immutable event telling a page it became visible or hidden: both fields are final and set once
 * in the constructor, so a receiver sees exactly the status and data it was built with.
 */
package com.zentafen.m.model;

import java.io.Serializable;

/**
 * Sent to a page when it is shown or hidden (VisibilityChangedPlugin): status is the app's state
 * ("active"/"sleep", MainApplication.appState) for an activity page, or "show"/"hide" for a page in
 * a fragment; data is anything extra for the page (serialised with it), or null.
 */
public class VisibilityEvent implements Serializable {

    private final String status;
    private final Object data;

    public VisibilityEvent(String status, Object data) {
        this.status = status;
        this.data = data;
    }

    public String getStatus() {
        return status;
    }

    public Object getData() {
        return data;
    }
}
