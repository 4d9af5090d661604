/*
 * Maps the string states the page reports through the bridge to ordered int values.
 */
package org.apache.cordova.browser.client;

import androidx.annotation.Nullable;

/**
 * A page's document.readyState, in load order.
 */
public enum H5Status {
    /**
     * Values rise in load order; ClientInfo.canInteractive depends on that ordering.
     */
    LOADING(0),
    INTERACTIVE(1),
    COMPLETE(2);

    /** The value ClientInfo keeps for this state. */
    public final int value;

    H5Status(int value) {
        this.value = value;
    }

    /**
     * "loading", "interactive" or "complete" (any case); null for anything else.
     */
    @Nullable
    public static H5Status from(@Nullable String readyState) {
        if (readyState == null) {
            return null;
        }
        for (H5Status status : values()) {
            // Matches trimmed and case-insensitively, so " Complete " gives COMPLETE.
            if (status.name().equalsIgnoreCase(readyState.trim())) {
                return status;
            }
        }
        return null;
    }
}
