/*
 * The callbacks SipClient makes during a call: state steps, a coarse quality level, errors and a
 * raw statistics report. They arrive on the engine's thread, so UI work has to be posted to the
 * main thread.
 */
package dravavex.voip;

/**
 * Call events from SipClient, called on the engine's thread.
 */
public interface CallListener {

    /**
     * 1 calling, 2 ringing, 3 answered, 4 media connected, 5 media failed, 6 closed.
     */
    void onStateChanged(int state);

    /**
     * 1 good, 2 some loss, 3 heavy loss, 4 nothing received.
     */
    void onNetworkStat(int level);

    /**
     * A call ended with an error: -1000 media failed, -1001 signaling or engine failure.
     */
    void onError(int code);

    void onNetworkDetailReport(int rtt, int bytesSent, int bytesReceived, int packetsSent, int packetsReceived,
                               int sentPacketLost, int recvPacketLost, int sendJitter, int recvJitterBuffer);
}
