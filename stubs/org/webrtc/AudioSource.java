/*
 * Stand-in for the Google WebRTC Android library (org.webrtc, 2018 builds), which is native code
 * and not served: plain Java with the members the VoIP code calls. It produces no media.
 */
package org.webrtc;

/** A microphone source; the stand-in captures nothing. */
public class AudioSource {
    final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    /**
     * Frees nothing, unlike the real native source.
     */
    public void dispose() {
    }
}
