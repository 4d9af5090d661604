/*
 * Immutable snapshot of one scene's risk-check policy. SecurityVerifier.getSwitch builds it from
 * RiskCheckClient's policy, and it is consulted once per verify.
 */
package com.zentafen.m.feature.security;

import java.io.Serializable;

/**
 * The risk-check settings for one sign-in scene: whether the check runs at all, and whether the
 * user must also pass the image captcha before a code is sent.
 */
public class ZZCSecuritySwitch implements Serializable {

    private static final long serialVersionUID = 4182930518362247011L;

    private final String scene;
    private final boolean enabled;
    private final boolean captchaRequired;

    public ZZCSecuritySwitch(String scene, boolean enabled, boolean captchaRequired) {
        this.scene = scene;
        this.enabled = enabled;
        this.captchaRequired = captchaRequired;
    }

    public String getScene() {
        return scene;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Only meaningful when the check is enabled.
     */
    public boolean isCaptchaRequired() {
        // The captcha flag is masked by enabled. A policy with enabled false and captchaRequired
        // true reports false here, while toString still prints the raw true.
        return enabled && captchaRequired;
    }

    @Override
    public String toString() {
        return "ZZCSecuritySwitch{scene=" + scene + ", enabled=" + enabled + ", captchaRequired=" + captchaRequired + '}';
    }
}
