/*
 * Carries the switch for the default push channel into PushManager.init; it is built through
 * Builder and is immutable afterwards.
 */
package com.calneno.push;

/**
 * Settings for {@link PushManager#init}.
 */
public class PushConfig {

    private final boolean switchEnabled;

    private PushConfig(Builder builder) {
        this.switchEnabled = builder.switchEnabled;
    }

    /** Whether the default channel (JPush) is switched on; vendor channels are not affected. */
    public boolean isSwitchEnabled() {
        return switchEnabled;
    }

    public static class Builder {
        /**
         * Defaults to on, matching init, which also treats a null config as on.
         */
        private boolean switchEnabled = true;

        public Builder setSwitchEnabled(boolean switchEnabled) {
            this.switchEnabled = switchEnabled;
            return this;
        }

        public PushConfig build() {
            return new PushConfig(this);
        }
    }
}
