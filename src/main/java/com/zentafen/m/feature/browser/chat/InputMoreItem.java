/*
 * Describes one entry of the more-actions panel: an id, a display name, a remote icon string and a
 * local icon resource.
 */
package com.zentafen.m.feature.browser.chat;

import java.io.Serializable;

/**
 * 更多按钮item
 *
 */
public class InputMoreItem implements Serializable {
    public String itemId;
    public static final String TYPE_PHOTO = "photo";
    public static final String TYPE_CAMERA = "camera";
    public static final String TYPE_LOCATION = "location";

    public String name;

    public String icon;

    /**
     * Being transient, the resource id is skipped by Java serialization and reads back as 0.
     */
    public transient int iconResId;
    public InputMoreItem(String itemId) {
        this.itemId = itemId;
    }

}
