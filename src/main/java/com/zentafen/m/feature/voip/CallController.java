/*
 * Wraps the call SDK in a process-wide singleton. startCall resets and saves a VoipInfo, starts
 * the SDK and dials, and registers the controller as the SDK listener for that call. SDK callbacks
 * are moved to the main thread, where they update the VoipInfo, save it and forward to the
 * attached VOIPActivity, if there is one. The screen attaches in onCreate and detaches in
 * onDestroy, so events arriving while no screen is shown only update the saved state.
 */
package com.zentafen.m.feature.voip;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import dravavex.voip.CallApi;
import dravavex.voip.CallException;
import dravavex.voip.CallListener;
import dravavex.voip.core.CallSession;

/**
 * The call behind the VoIP screen. It lives for the process, so a minimised call keeps running and
 * a reopened screen finds it; its call state is the VoipInfo kept on the account, which the
 * screens read and write through getCallState.
 */
public class CallController implements CallListener {

    /** The enterprise account the SDK registers this device under. */
    private static final String ENTERPRISE_ID = "zentafen";
    private static final String ENTERPRISE_SECRET = "<VOIP_ENTERPRISE_SECRET>";

    /** Engine call states (CallListener.onStateChanged). */
    static final int STATE_RINGING = 2;
    static final int STATE_CONNECTED = 4;
    static final int STATE_CLOSED = 6;

    /** How a closed call ended (CallSession end codes): the far end refused it. */
    static final int END_REMOTE_REJECT = 2;

    /**
     * Created lazily under the class lock in getInstance and never released.
     */
    private static CallController sInstance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private VoipInfo callState;
    /**
     * Touched only on the main thread: attach and detach run from the activity's lifecycle, and
     * the callbacks read it inside mainHandler posts.
     */
    private VOIPActivity screen;

    public static synchronized CallController getInstance() {
        if (sInstance == null) {
            sInstance = new CallController();
        }
        return sInstance;
    }

    private CallController() {
    }

    /**
     * The state of the current (or last) call.
     */
    public VoipInfo getCallState() {
        if (callState == null) {
            // Before startCall has run in this process, this falls back to VoipInfo.getInstance
            // and keeps that object from then on.
            callState = VoipInfo.getInstance();
        }
        return callState;
    }

    void attach(VOIPActivity activity) {
        screen = activity;
    }

    void detach(VOIPActivity activity) {
        // Clearing only when the same activity asks keeps a newer screen attached when an older
        // one is destroyed after the newer one attached.
        if (screen == activity) {
            screen = null;
        }
    }

    /**
     * Starts the SDK with info's account and calls info's number.
     *
     * @return false when the call can't start (the audio permissions are missing)
     */
    boolean startCall(Context context, VoipInfo info) {
        callState = info;
        info.setCallState(VoipInfo.STATE_CALLING);
        // A start time of -1 marks a call that is not yet connected; handleStateChanged sets the
        // real time on connection. The reset state is saved before the SDK starts, so a screen
        // re-created while dialling sees a fresh call.
        info.setStartTime(-1);
        info.setCallCommand(null);
        info.setMute(false);
        info.setSpeaker(false);
        info.setDestroyActivity(false);
        VoipInfo.saveInstance(info);

        CallApi.initialize(context, ENTERPRISE_ID, ENTERPRISE_SECRET, info.getAccount(), info.getPassword());
        info.setSdkInit(true);
        // The listener is added before dialling so state changes from this call reach the
        // controller. It is removed again when dialling throws or the call closes.
        CallApi.addListener(this);
        try {
            CallApi.call(info.getCallNumber());
            return true;
        } catch (CallException e) {
            CallApi.removeListener(this);
            info.setCallState(VoipInfo.STATE_ERROR);
            return false;
        }
    }

    /** Cancels the call if it is not answered yet, otherwise hangs it up. */
    public void hangUp() {
        CallApi.terminateCall();
    }

    public void sendDtmf(String digit) {
        CallApi.sendDtmf(digit);
    }

    /**
     * After each button the user presses, the call state is kept on the account again, so a
     * re-created screen shows what the user last chose.
     */
    public void onUserAction() {
        VoipInfo.saveInstance(getCallState());
    }

    // ---- engine events, from the engine's thread; handled on the main thread ----

    @Override
    public void onStateChanged(int state) {
        int endCode = 0;
        if (state == STATE_CLOSED) {
            // The end code is read here, on the engine's thread, from the session active at the
            // moment of the close; with no session it is 0.
            CallSession session = CallApi.activeSession();
            endCode = session != null ? session.getEndCode() : 0;
        }
        final int code = endCode;
        mainHandler.post(() -> handleStateChanged(state, code));
    }

    private void handleStateChanged(int state, int endCode) {
        VoipInfo info = getCallState();
        // The isActive check keeps the first start time when the connected state is reported
        // again, so the call timer is not reset.
        if (state == STATE_CONNECTED && !info.isActive()) {
            info.setCallState(VoipInfo.STATE_ACTIVE);
            info.setStartTime(SystemClock.elapsedRealtime());
        } else if (state == STATE_CLOSED) {
            CallApi.removeListener(this);
            // A negative end code marks an error and any other code a normal end; for example,
            // END_REMOTE_REJECT (2) leaves the state idle.
            info.setCallState(endCode < 0 ? VoipInfo.STATE_ERROR : VoipInfo.STATE_IDLE);
        }
        // Every event is saved, not only connect and close, so the stored state follows the
        // engine.
        VoipInfo.saveInstance(info);
        if (screen != null) {
            screen.onCallStateChanged(state, endCode);
        }
    }

    @Override
    public void onNetworkStat(int level) {
        mainHandler.post(() -> {
            if (screen != null) {
                screen.onNetworkStat(level);
            }
        });
    }

    @Override
    public void onError(int code) {
        mainHandler.post(() -> {
            // The state is marked as an error before the screen hears the code, so the screen
            // reads the error state when it reacts.
            getCallState().setCallState(VoipInfo.STATE_ERROR);
            if (screen != null) {
                screen.onCallError(code);
            }
        });
    }

    @Override
    public void onNetworkDetailReport(int rtt, int bytesSent, int bytesReceived, int packetsSent, int packetsReceived,
                                      int sentPacketLost, int recvPacketLost, int sendJitter, int recvJitterBuffer) {
    }
}
