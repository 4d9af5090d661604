/*
 * Holds the name of the app's data folder on storage; the class cannot be instantiated.
 */
package com.zentafen.m.common;

/**
 * Names of the app's folders on storage.
 */
public final class PathConstants {

    /**
     * The app's data folder, appended as is to a storage root (so it starts with a separator).
     */
    public static final String DATA_DIR_NAME = "/zzczijia";

    private PathConstants() {
    }
}
