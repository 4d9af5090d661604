/*
 * Stand-in for the Google WebRTC Android library (org.webrtc, 2018 builds), which is native code
 * and not served: plain Java with the members the VoIP code calls. It produces no media.
 */
package org.webrtc;

/** The stand-in has no cameras either way: the Camera1 stand-in's answers serve the Camera2 one. */
public class Camera2Enumerator extends Camera1Enumerator {
    public Camera2Enumerator(android.content.Context context) {
        // Context unused; the real one reads Camera2 devices.
        super(false);
    }
}
