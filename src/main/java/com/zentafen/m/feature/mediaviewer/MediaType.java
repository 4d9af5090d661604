/*
 * The two kinds of media a MediaViewerItem can be tagged with.
 */
package com.zentafen.m.feature.mediaviewer;

public enum MediaType {
    IMAGE,
    VIDEO,
}
