/*
 * Stand-in for the Google WebRTC Android library (org.webrtc, 2018 builds), which is native code
 * and not served: plain Java with the members the VoIP code calls. It produces no media.
 */
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    /** The candidate attribute without "a=", e.g. "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host". */
    public final String sdp;
    public final String serverUrl;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
        this.serverUrl = "";
    }

    @Override
    public String toString() {
        return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
    }
}
