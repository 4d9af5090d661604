/*
 * Carries the page's top-bar item list as the raw JSON string, unparsed, in addition to the fields
 * CordovaEvent holds.
 */
package com.zentafen.m.feature.topbar;

import com.zentafen.m.model.CordovaEvent;

/**
 * Posted when a page set its top-bar menu items; items is the page's JSON array.
 */
public class RightBarListEvent extends CordovaEvent {
    private String items;

    public String getItems() {
        return items;
    }

    public void setItems(String items) {
        this.items = items;
    }
}
