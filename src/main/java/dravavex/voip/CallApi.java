/*
 * A static facade that forwards each call to the shared SipClient and RpcManager singletons.
 * initialize must run before the call controls, since it names the log file, starts the
 * registration and gives SipClient its SipConfig. isInitialized reports SipClient's own state.
 * Listeners added here receive the state, network and error events of every later call.
 */
package dravavex.voip;

import android.content.Context;

import dravavex.voip.core.CallSession;
import dravavex.voip.core.SipClient;
import dravavex.voip.core.SipConfig;
import dravavex.voip.rpc.RpcManager;

/**
 * The SDK's entry points: start it once with the enterprise and SIP account, then place and
 * control calls. Events arrive through CallListener.
 */
public final class CallApi {

    private CallApi() {
    }

    /**
     * Starts the log, the admin registration of this device (in the background; a refused
     * enterprise leaves it unregistered) and the SIP client for the account. Later calls only
     * change the SIP user name.
     */
    public static void initialize(Context context, String enterpriseId, String secret,
                                  String username, String password) {
        // Only the application context is passed on, so the singletons never get a reference to an
        // Activity handed in.
        Context app = context.getApplicationContext();
        // Logger goes first so the registration and SIP start-up below already write to the cache
        // file.
        Logger.init(app);
        RpcManager.getInstance().initialize(app, enterpriseId, secret, username);
        // Starts from the default SipConfig for the app and overrides only the account fields.
        SipConfig config = SipConfig.getDefault(app);
        config.setSipUserName(username);
        config.setSipPassword(password);
        SipClient.getInstance().initialize(app, config);
    }

    public static boolean isInitialized() {
        return SipClient.getInstance().isInitialized();
    }

    /**
     * Calls a number. Does nothing while another call is under way.
     *
     * @throws CallException code 2 when the audio permissions are missing
     */
    public static void call(String number) throws CallException {
        SipClient.getInstance().startCall(CallSession.makeOutgoingSession(number));
    }

    /** The call under way, or null. */
    public static CallSession activeSession() {
        return SipClient.getInstance().activeSession();
    }

    /** Hangs up: cancels a call not answered yet, otherwise says BYE. */
    public static void terminateCall() {
        SipClient.getInstance().terminateCall();
    }

    /** false mutes the microphone. */
    public static void enableAudio(boolean enable) {
        SipClient.getInstance().enableAudio(enable);
    }

    public static void enableSpeaker(boolean enable) {
        SipClient.getInstance().enableSpeaker(enable);
    }

    /** Sends keypad tones (0-9, *, #) on the connected call. */
    public static void sendDtmf(String digits) {
        SipClient.getInstance().sendDtmf(digits);
    }

    public static void addListener(CallListener listener) {
        SipClient.getInstance().addListener(listener);
    }

    public static void removeListener(CallListener listener) {
        SipClient.getInstance().removeListener(listener);
    }
}
