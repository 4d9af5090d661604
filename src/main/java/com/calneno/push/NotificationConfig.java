/*
 * Holds the icon resource ids that a push channel applies to the notifications it posts; it is
 * built once through Builder and is immutable afterwards.
 */
package com.calneno.push;

import androidx.annotation.DrawableRes;

/**
 * How the push SDKs draw the notifications they post. 0 leaves the SDK's default.
 */
public class NotificationConfig {

    /**
     * Of the shown channels, only JPushClient reads an icon, and it reads only the small one.
     */
    private final int largeIcon;
    private final int smallIcon;

    private NotificationConfig(Builder builder) {
        this.largeIcon = builder.largeIcon;
        this.smallIcon = builder.smallIcon;
    }

    public int getLargeIcon() {
        return largeIcon;
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    /**
     * An icon that is never set stays 0, so the channel keeps its default.
     */
    public static class Builder {
        private int largeIcon;
        private int smallIcon;

        public Builder setLargeIcon(@DrawableRes int largeIcon) {
            this.largeIcon = largeIcon;
            return this;
        }

        public Builder setSmallIcon(@DrawableRes int smallIcon) {
            this.smallIcon = smallIcon;
            return this;
        }

        public NotificationConfig build() {
            return new NotificationConfig(this);
        }
    }
}
