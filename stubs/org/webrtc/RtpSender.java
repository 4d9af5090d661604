/*
 * Stand-in for the Google WebRTC Android library (org.webrtc, 2018 builds), which is native code
 * and not served: plain Java with the members the VoIP code calls. It produces no media.
 */
package org.webrtc;

public class RtpSender {
    private final MediaStreamTrack track;
    private final DtmfSender dtmfSender;

    RtpSender(MediaStreamTrack track, DtmfSender dtmfSender) {
        this.track = track;
        this.dtmfSender = dtmfSender;
    }

    public MediaStreamTrack track() {
        return track;
    }

    /** The DTMF sender of an audio sender; null for video. */
    public DtmfSender dtmf() {
        return dtmfSender;
    }

    public String id() {
        return track == null ? "" : track.id();
    }
}
