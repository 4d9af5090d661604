/*
 * Holds the data of one call for CallManager: which side dialed, the call id, the remote party and
 * offer, a numeric state and an end code. Outgoing and incoming sessions come from the two factory
 * methods, and setState notifies the registered listener only when the state actually changes.
 */
package dravavex.voip.core;

public class CallSession {

    static int REMOTE_BYE = 1;
    static int REMOTE_REJECT = 2;
    static int LOCAL_BYE = 3;
    private boolean isInitiator = true;
    private String cid;
    /**
     * 0 means the call has not ended. CallManager sets the end code once, from its executor, and
     * treats negative values as errors.
     */
    private volatile int endCode = 0;

    /**
     * Stays at -1 until CallManager moves it.
     */
    private int state = -1;

    private StateListener listener;

    private String remoteOffer;
    final String remoteParty;

    private CallSession(String remoteParty) {
        this.remoteParty = remoteParty;
    }

    public static CallSession makeOutgoingSession(String remoteParty) {
        return new CallSession(remoteParty);
    }

    public static CallSession takeIncomingSession(String remoteParty, String remoteOffer) {
        final CallSession session = new CallSession(remoteParty);
        session.isInitiator = false;
        session.remoteOffer = remoteOffer;
        return session;
    }

    public String getCid() {
        return cid;
    }

    public int getEndCode() {
        return endCode;
    }

    public String getRemoteOffer() {
        return remoteOffer;
    }

    public int getState() {
        return state;
    }

    public boolean isInitiator() {
        return isInitiator;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setEndCode(int endCode) {
        this.endCode = endCode;
    }

    public void setRemoteOffer(String remoteOffer) {
        this.remoteOffer = remoteOffer;
    }

    public void setState(int state) {
        // Setting the same state twice sends no notification.
        if (this.state != state) {
            this.state = state;
            StateListener listener = this.listener;
            if (null != listener) listener.onStateChanged();
        }
    }

    void setStateListener(StateListener listener) {
        this.listener = listener;
    }

    interface StateListener {
        void onStateChanged();
    }
}
