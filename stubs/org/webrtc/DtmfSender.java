/*
 * Stand-in for the Google WebRTC Android library (org.webrtc, 2018 builds), which is native code
 * and not served: plain Java with the members the VoIP code calls. It produces no media.
 */
package org.webrtc;

/**
 * Sends each tone as an RFC 4733 telephone-event packet to the remote media address of its
 * connection (the SIP stand-in's port on loopback), so the tones reach the far end as the real
 * sender sends them; no audio goes with them.
 */
public class DtmfSender {
    private final PeerConnection owner;
    private String tones = "";
    private int duration = 100;
    private int interToneGap = 50;

    DtmfSender(PeerConnection owner) {
        this.owner = owner;
    }

    /** True once the negotiated remote description offers telephone-event and ICE has connected. */
    public boolean canInsertDtmf() {
        return owner.canSendDtmf();
    }

    /** Tones are 0-9, A-D, * and #; a comma is a 2 s pause and is skipped here. */
    public boolean insertDtmf(String tones, int duration, int interToneGap) {
        if (!canInsertDtmf() || tones == null) {
            return false;
        }
        for (char c : tones.toCharArray()) {
            if ("0123456789*#ABCDabcd,".indexOf(c) < 0) {
                return false;
            }
        }
        this.tones = tones;
        this.duration = duration;
        this.interToneGap = interToneGap;
        for (char c : tones.toCharArray()) {
            if (c != ',') {
                owner.sendTelephoneEvent(c, duration);
            }
        }
        this.tones = "";
        return true;
    }

    public String tones() {
        return tones;
    }

    public int duration() {
        return duration;
    }

    public int interToneGap() {
        return interToneGap;
    }

    public void dispose() {
    }
}
