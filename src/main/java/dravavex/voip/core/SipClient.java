/*
 * Process-wide entry point for calls: a single instance owns the CallManager and, once
 * initialized, the SIP user agent built from a SipConfig. initialize must run before the other
 * methods, since it supplies the Context, the main-thread Handler and the user agent they rely on.
 * Media controls and hang-up run on the main thread, and calls from other threads are posted
 * there. User agent call events go straight to CallManager.
 */
package dravavex.voip.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.UUID;

import dravavex.voip.CallException;
import dravavex.voip.CallListener;
import dravavex.voip.Logger;
import dravavex.voip.basic.UserAgentConfig;
import dravavex.voip.basic.UserAgentException;
import dravavex.voip.basic.UserAgentListener;
import dravavex.voip.sip.CallUserAgent;

public class SipClient implements UserAgentListener {

    @SuppressLint("StaticFieldLeak")
    private static SipClient sInstance = new SipClient();
    private ConnectivityManager connectivityManager;
    private Context mContext;
    private Handler mainHandler;
    private CallManager callManager;

    private SipConfig sipConfig;
    private CallUserAgent ua;
    private boolean isInitialized;

    private SipClient() {
        this.callManager = new CallManager(this);
    }

    public static SipClient getInstance() {
        return sInstance;
    }

    /**
     * Builds the user agent only once; later calls return early. The server address, port and
     * transport come from the config's current endpoint, the local address comes from
     * localIpAddress, and the SIP port is fixed at 5060. The config's credentials object is handed
     * over as is, so later changes to the user name or password reach the agent.
     */
    private void initStack() {
        if (null != ua) return;
        UserAgentConfig config = new UserAgentConfig();
        config.put("fsAddr", sipConfig.getRemoteIp());
        config.put("fsPort", String.valueOf(sipConfig.getRemotePort()));
        config.put("fsTrans", sipConfig.getTransport());
        String localIp = localIpAddress(sipConfig.getRemoteIp());
        config.put("listeningIp", localIp);
        config.put("localPort", "5060");
        config.put("contactIp", localIp);
        ua = new CallUserAgent(UUID.randomUUID().toString());
        ua.setListener(this);
        ua.setCallUserAgentListener(callManager);
        ua.bind(null, config);
        ua.getUAInfo().setUserCredentials(sipConfig.getSipUserCred());
    }

    /**
     * The loopback address for a server on this device, else the first IPv4 address of an
     * interface that is up.
     */
    private static String localIpAddress(String remoteIp) {
        if (remoteIp.startsWith("127.") || "localhost".equalsIgnoreCase(remoteIp)) {
            return "127.0.0.1";
        }
        try {
            Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
            if (nifs != null) {
                // Interfaces that are down or loopback are skipped, and the rest are taken in the
                // order the platform lists them; an error or no match falls back to loopback.
                for (NetworkInterface nif : Collections.list(nifs)) {
                    if (!nif.isUp() || nif.isLoopback()) continue;
                    for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                        if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                            return addr.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException ignored) {
        }
        return "127.0.0.1";
    }

    private boolean isMainThread() {
        // Needs initialize to have set mContext.
        return Thread.currentThread() == mContext.getMainLooper().getThread();
    }

    public CallSession activeSession() {
        return callManager.getCallSession();
    }

    public void addListener(CallListener listener) {
        callManager.addListener(listener);
    }

    public void enableAudio(final boolean enable) {
        if (isMainThread()) {
            callManager.enableAudio(enable);
        } else {
            mainHandler.post(() -> callManager.enableAudio(enable));
        }
    }

    public void enableSpeaker(final boolean enable) {
        if (isMainThread()) {
            callManager.enableSpeaker(enable);
        } else {
            mainHandler.post(() -> callManager.enableSpeaker(enable));
        }

    }

    public SipConfig getSipConfig() {
        return sipConfig;
    }

    CallUserAgent getUserAgent() {
        return ua;
    }

    /**
     * A repeated call only copies the user name from the new config into the existing one; the
     * context, server settings and user agent from the first call stay in place.
     */
    public synchronized void initialize(Context context, SipConfig sipConfig) {
        if (isInitialized) {
            this.sipConfig.setSipUserName(sipConfig.getSipUserName());
            return;
        }
        this.mContext = context;
        this.sipConfig = sipConfig;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mainHandler = new Handler(mContext.getMainLooper());
        initStack();
        isInitialized = true;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public void onlineStatusChanged(boolean isOnline) {

    }

    public void removeListener(CallListener listener) {
        callManager.removeListener(listener);
    }

    public void sendDtmf(String digit) {
        callManager.sendDTMF(digit);
    }

    /**
     * start a session; does nothing if a call has not finished yet
     *
     * @param session call info
     * @throws CallException audio permissions are missing
     */
    public void startCall(CallSession session) throws CallException {
        Logger.d("call remote: " + session.remoteParty);

        if (!callManager.prepareCall(mContext, session)) return;

        callManager.startCall();
    }

    @Override
    public void streamError(UserAgentError userAgentError) {

    }

    /**
     * Always uses LOCAL_BYE, so endSession sends a cancel, reject or bye depending on the call's
     * state.
     */
    public void terminateCall() {
        if (isMainThread()) {
            callManager.endCall(CallSession.LOCAL_BYE);
            return;
        }
        mainHandler.post(() -> callManager.endCall(CallSession.LOCAL_BYE));
    }

    @Override
    public void userAgentError(UserAgentException e) {
        // Only invite failures are handled, and the call ends with -1001 only if the cid matches
        // the active session that has not ended yet.
        if (e instanceof UserAgentException.InviteException) {
            mainHandler.post(() -> callManager.endCall(((UserAgentException.InviteException) e).getCid(), -1001));
        }
    }
}
