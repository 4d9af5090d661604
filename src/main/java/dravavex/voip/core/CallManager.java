/*
 * Drives one call at a time between the SIP user agent and a WebRTC media handler. prepareCall
 * installs a CallSession and a CallHandler. Once ICE gathering completes, the handler's callbacks
 * send the local offer as an invite or an accept. User agent events (ringing, accept, bye, cancel,
 * reject) arrive through the UserAgentCallListener methods and either move the session's numeric
 * state or end the call. Most of this work is queued on one single-thread executor, and state
 * changes fan out to the registered CallListeners; prepareCall must come before startCall, and
 * endCall both signals the far end and closes the media.
 */
package dravavex.voip.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

import dravavex.voip.CallException;
import dravavex.voip.CallListener;
import dravavex.voip.Logger;
import dravavex.voip.basic.UserAgentCallListener;
import dravavex.voip.rpc.RpcManager;

class CallManager implements UserAgentCallListener, CallSession.StateListener {

    /**
     * All three must be granted, or prepareCall throws CallException with code 2.
     */
    private static final String[] MANDATORY_PERMISSIONS = new String[]{
            "android.permission.MODIFY_AUDIO_SETTINGS",
            "android.permission.RECORD_AUDIO",
            "android.permission.INTERNET"
    };
    /**
     * One worker thread serializes session updates, stats and signalling, so the user agent and
     * media events for a call are handled in the order they arrive.
     */
    private final ExecutorService executor;
    private final SipClient client;
    private CallSession callSession = null;
    private CallHandler callHandler = null;

    private Set<CallListener> listeners = new CopyOnWriteArraySet<>();

    CallManager(SipClient client) {
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            // A task that throws on the executor lands here, and an active call is ended with
            // -1001; because that code is negative, endSession passes it to listeners through
            // onError.
            t.setUncaughtExceptionHandler((t1, e) -> {
                Logger.w(e);
                if (null != callSession)
                    endCall(-1001);
            });
            return t;
        });
        this.client = client;
    }

    private boolean checkPermission(Context context) {
        for (String permission : MANDATORY_PERMISSIONS) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only "ssrc" reports are read: ids ending in "send" fill the outgoing figures and ids ending
     * in "recv" the incoming ones. Each value goes through Integer.valueOf, so a non-numeric value
     * throws on the executor and ends the call through the uncaught handler.
     */
    private void checkNetworkStat(StatsReport[] statsReports) {
        executor.execute(() -> {
            // endCall clears callHandler, so reports still queued after that are dropped.
            if (null == callHandler) return;
            int packetsSent = 0,
                packetsReceived = 0,
                sentPacketLost = 0,
                recvPacketLost = 0,
                bytesSent = 0,
                bytesReceived = 0,
                googRtt = 0,
                recvJitterBufferMs = 0,
                sendJitterBufferRecvMs = 0;
            for (StatsReport report : statsReports) {
                if (report.type.equals("ssrc")) {
                    if (report.id.endsWith("send")) {
                        for (StatsReport.Value v : report.values) {
                            switch (v.name) {
                                case "bytesSent":
                                    bytesSent = Integer.valueOf(v.value);
                                    continue;
                                case "packetsSent":
                                    packetsSent = Integer.valueOf(v.value);
                                    continue;
                                case "packetsLost":
                                    sentPacketLost = Integer.valueOf(v.value);
                                    continue;
                                case "googRtt":
                                    googRtt = Integer.valueOf(v.value);
                                    continue;
                                case "googJitterReceived":
                                    sendJitterBufferRecvMs = Integer.valueOf(v.value);
                                    continue;

                            }
                        }
                    } else if (report.id.endsWith("recv")) {
                        for (StatsReport.Value v : report.values) {
                            switch (v.name) {
                                case "bytesReceived":
                                    bytesReceived = Integer.valueOf(v.value);
                                    break;
                                case "packetsReceived":
                                    packetsReceived = Integer.valueOf(v.value);
                                    break;
                                case "packetsLost":
                                    recvPacketLost = Integer.valueOf(v.value);
                                    break;
                                case "googJitterBufferMs":
                                    recvJitterBufferMs = Integer.valueOf(v.value);
                                    break;
                            }
                        }
                    }
                }
            }

            // 1: little new loss, 2: some loss, 3: heavy loss, 4: nothing received since last report
            int level = 2;
            // Loss is the change since the previous report, whose counts are stored on
            // callHandler. With previous sent and received losses of 10 and 4 and new ones of 11
            // and 4, the deltas are 1 and 0, which gives level 1. A delta of 5 or more on either
            // side gives 3, and deltas of 2 to 4 keep the default of 2.
            if ((sentPacketLost - callHandler.sentPacketLost < 2) && (recvPacketLost - callHandler.recvPacketLost < 2)) {
                level = 1;
            }
            if (((sentPacketLost - callHandler.sentPacketLost) >= 5) || ((recvPacketLost - callHandler.recvPacketLost) >= 5)) {
                level = 3;
            }
            // This check runs last, so it overrides the loss levels: a received count above 0 that
            // has not moved since the previous report (for example 500, then 500 again) gives 4.
            if (packetsReceived > 0 && (packetsReceived - callHandler.recvPackets == 0)) {
                level = 4;
            }


            for (CallListener listener : listeners) {
                listener.onNetworkStat(level);
            }

            for (CallListener listener : listeners) {
                listener.onNetworkDetailReport(googRtt, bytesSent, bytesReceived, packetsSent, packetsReceived, sentPacketLost, recvPacketLost, sendJitterBufferRecvMs, recvJitterBufferMs);
            }

            callHandler.recvPackets = packetsReceived;
            callHandler.recvPacketLost = recvPacketLost;
            callHandler.sentPacketLost = sentPacketLost;

            Logger.d(String.format("network type %s, network stat %s, packet lost %s %s", RpcManager.getNetworkType(), level, recvPacketLost, sentPacketLost));
        });
    }

    /**
     * Runs when the handler reports onClosed. The identity check skips a session that is no longer
     * current, so a late close from an old call cannot clear a newer one; otherwise the session
     * gets state 6 and the slot is freed for the next prepareCall.
     */
    private void sessionClosed(final CallSession session) {
        Logger.i("session media closed");
        executor.execute(() -> {
            if (callSession != session) return;
            Logger.i("session terminated");
            session.setState(6);
            callSession = null;
        });
    }

    /**
     * Only the first end code sticks, because a nonzero code marks the session as ended. Only a
     * local hang-up with a known cid sends signalling; a remote bye, cancel or reject needs none.
     */
    private void endSession(final int endCode) {
        final CallSession session = callSession;
        if (session != null) {
            executor.execute(() -> {
                if (session.getEndCode() != 0) {
                    Logger.i("session already ended");
                    return;
                }
                session.setEndCode(endCode);
                if (endCode < 0) {
                    for (CallListener listener : listeners) {
                        listener.onError(endCode);
                    }
                }
                String cid = session.getCid();
                if (endCode != CallSession.LOCAL_BYE || cid == null) {
                    return;
                }
                // State 1 is set by prepareCall and state 2 by onRinging; from state 3 (accept) or
                // state 4 (ICE connected) on, a bye is sent instead.
                int state = session.getState();
                // not yet in an established call: cancel or reject instead of bye
                if (state == -1 ||
                        state == 1 || state == 2) {
                    if (session.isInitiator()) {
                        client.getUserAgent().cancel(cid);
                    } else {
                        client.getUserAgent().reject(cid);
                    }
                } else {
                    client.getUserAgent().bye(cid);
                }
            });
        }
    }

    private void setRemoteAnswer(String answer) {
        if (callHandler != null) {
            callHandler.enableStats(true);
            callHandler.setRemoteAnswer(answer, null);
        }
    }

    /**
     * True only for the current session with this cid that has not ended yet.
     */
    private boolean validSession(String cid) {
        return callSession != null && cid.equals(callSession.getCid()) && callSession.getEndCode() == 0;
    }

    void addListener(CallListener listener) {
        if (null != listener) listeners.add(listener);
    }

    void enableAudio(boolean enable) {
        if (callHandler != null) {
            callHandler.enableAudio(enable);
        }
    }

    void enableSpeaker(boolean enable) {
        if (callHandler != null) {
            callHandler.enableSpeaker(enable);
        }
    }

    void endCall(String cid, int endCode) {
        if (cid != null && validSession(cid)) {
            endCall(endCode);
        }
    }

    CallSession getCallSession() {
        return callSession;
    }

    /**
     * An accept for a call that is not current, or that has already ended, is answered with bye.
     * State 4 is kept because ICE may connect before the accept arrives.
     */
    @Override
    public void onAccept(final String cid, final String mediaAnswer) {
        executor.execute(() -> {
            if (!validSession(cid)) {
                client.getUserAgent().bye(cid);
                return;
            }
            if (callSession.getState() != 4) {
                callSession.setState(3);
            }
            if (!TextUtils.isEmpty(mediaAnswer)) {
                setRemoteAnswer(mediaAnswer);
            }
        });
    }

    @Override
    public void onBye(String cid) {
        executor.execute(() -> {
            if (validSession(cid)) {
                endCall(CallSession.REMOTE_BYE);
            }
        });
    }

    @Override
    public String onCallIn(String cid, String remoteParty, String mediaOffer, String SDP) {
        return null;
    }

    @Override
    public void onCancel(String cid) {
        executor.execute(() -> {
            if (validSession(cid)) {
                endCall(CallSession.REMOTE_BYE);
            }
        });
    }

    @Override
    public void onReject(String cid) {
        executor.execute(() -> {
            if (validSession(cid)) {
                endCall(CallSession.REMOTE_REJECT);
            }
        });
    }

    /**
     * An answer that arrives with the ringing is applied early, which also turns stats collection
     * on.
     */
    @Override
    public void onRinging(final String cid, final String mediaAnswer) {
        executor.execute(() -> {
            if (!validSession(cid)) {
                client.getUserAgent().cancel(cid);
                return;
            }
            callSession.setState(2);
            if (!TextUtils.isEmpty(mediaAnswer)) {
                setRemoteAnswer(mediaAnswer);
            }
        });
    }

    @Override
    public void onStateChanged() {
        if (null == callSession) return;
        for (CallListener listener : listeners) {
            listener.onStateChanged(callSession.getState());
        }
    }

    @Override
    public void onUpdate(String cid, String remoteParty) {
    }

    /**
     * Permissions are checked before the busy check, so a missing permission throws even while
     * another call is running. callSession is set at once on the caller's thread, so a second
     * prepareCall returns false immediately, while state 1 is applied later on the executor.
     */
    boolean prepareCall(Context context, final CallSession session) throws CallException {
        if (!checkPermission(context)) {
            throw new CallException(2, "no audio permission");
        }

        if (null != callSession || null == session) return false;

        session.setStateListener(this);
        executor.execute(() -> session.setState(1));
        final String self = client.getSipConfig().getSipUserName();
        callSession = session;

        callHandler = new CallHandler(context, new CallHandler.PeerStatusListener() {
            @Override
            public void onClosed() {
                sessionClosed(session);
            }

            @Override
            public void onIceCompleted(final SessionDescription localSDP, final List<IceCandidate> iceCandidateList) {
                executor.execute(() -> {
                    // Each gathered candidate becomes an attribute line: a candidate sdp of
                    // "candidate:1 1 udp ..." appends "a=candidate:1 1 udp ...\r\n". The dialing
                    // side invites with the result and stores the returned cid; the called side
                    // accepts under its existing cid.
                    String mediaOffer = localSDP.description;
                    for (IceCandidate candidate : iceCandidateList) {
                        mediaOffer = String.format("%sa=%s\r\n", mediaOffer, candidate.sdp);
                    }
                    if (session.isInitiator()) {
                        session.setCid(client.getUserAgent().invite(self, session.remoteParty, mediaOffer));
                    } else {
                        client.getUserAgent().accept(session.getCid(), self, mediaOffer);
                    }
                });
            }

            @Override
            public void onIceConnected() {
                executor.execute(() -> session.setState(4));
            }

            @Override
            public void onIceDisconnected(String reason) {
                executor.execute(() -> {
                    // Only a "failed" disconnect ends the call, with -1000; any other reason
                    // reports level 4 to listeners and leaves the call up.
                    if ("failed".equals(reason)) {
                        session.setState(5);
                        int errorCode = -1000;
                        endCall(errorCode);
                    } else {
                        for (CallListener listener : listeners) {
                            listener.onNetworkStat(4);
                        }
                        Logger.d("network connection fatal");
                    }
                });
            }

            @Override
            public void onStatsReport(StatsReport[] statsReports) {
                checkNetworkStat(statsReports);
            }
        });
        callHandler.initPeerConnectionFactory(session.isInitiator(), false);

        return true;
    }

    void removeListener(CallListener listener) {
        if (null != listener) listeners.remove(listener);
    }

    void sendDTMF(String digit) {
        if (callHandler != null) {
            callHandler.sendDTMF(digit);
        }
    }

    /**
     * Uses callSession and callHandler without null checks, so it must follow a prepareCall that
     * returned true.
     */
    void startCall() {
        if (callSession.isInitiator()) {
            callHandler.startCall();
        } else {
            callHandler.acceptCall(callSession.getRemoteOffer(), null);
        }
    }

    /**
     * The session end is queued first, then the media is closed at once on the caller's thread.
     * The lock makes concurrent callers close the media only once, and the cleared handler turns
     * the media methods into no-ops.
     */
    void endCall(int endCode) {
        endSession(endCode);
        synchronized (this) {
            if (null != callHandler) {
                Logger.i("closing session media");
                callHandler.close();
                callHandler = null;
            }
        }
    }
}
