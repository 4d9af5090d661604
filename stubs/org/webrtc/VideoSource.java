/*
 * Stand-in for the Google WebRTC Android library (org.webrtc, 2018 builds), which is native code
 * and not served: plain Java with the members the VoIP code calls. It produces no media.
 */
package org.webrtc;

public class VideoSource {
    final VideoCapturer capturer;

    VideoSource(VideoCapturer capturer) {
        this.capturer = capturer;
    }

    public void dispose() {
    }
}
