package com.zentafen.m.common;

/**
 * Marks the class that routes app links (zzczijia:// and web links) into the app's screens;
 * {@link com.zentafen.app.util.UrlRouter} does this through its static entry points
 * (handleLink, handlePushLink).
 */
public interface LinkHandler {
}
