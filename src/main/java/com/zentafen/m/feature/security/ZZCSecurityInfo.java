/*
 * Immutable holder of a scene with the session id and risk token one risk check returned.
 * SecurityVerifier builds it in its success callback and reads the token and session back when it
 * passes on the login parameters.
 */
package com.zentafen.m.feature.security;

import java.io.Serializable;

/**
 * The outcome of one passed risk check: the session it opened and the risk token that proves it.
 * Both travel with the code request, and on to the captcha page, so the server can tie the sign-in
 * to the check.
 */
public class ZZCSecurityInfo implements Serializable {

    private static final long serialVersionUID = -2630197845411263410L;

    private final String scene;
    private final String sessionId;
    private final String riskToken;

    public ZZCSecurityInfo(String scene, String sessionId, String riskToken) {
        this.scene = scene;
        this.sessionId = sessionId;
        this.riskToken = riskToken;
    }

    public String getScene() {
        return scene;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getRiskToken() {
        return riskToken;
    }

    @Override
    public String toString() {
        // Prints the scene and session id but leaves the risk token out.
        return "ZZCSecurityInfo{scene=" + scene + ", sessionId=" + sessionId + '}';
    }
}
