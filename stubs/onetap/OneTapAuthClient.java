/*
 * Stand-in for a carrier one-tap sign-in SDK (the mobile operator confirms the SIM's own number
 * and hands the app a short-lived token that the app's server exchanges for that number). The
 * real SDKs are closed, need a carrier network and are not on Maven Central. This one keeps the
 * shape the app needs: an availability check, and a token request answered on the main thread.
 * There is no carrier here, so the "SIM number" is whatever setSimNumber was given; without one
 * the service reports itself unavailable, as the real SDK does with no SIM or mobile data.
 * The token is "ot1." + Base64url("number|issuedAtMillis"), which the server stand-in can read.
 */
package onetap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class OneTapAuthClient {

    public static final int ERROR_UNAVAILABLE = 1;
    public static final int ERROR_USER_CANCELLED = 2;

    public interface TokenCallback {
        void onToken(String token);

        void onFailure(int code, String message);
    }

    private static OneTapAuthClient instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String simNumber;
    private boolean userDeclines;

    private OneTapAuthClient() {
    }

    public static synchronized OneTapAuthClient getInstance() {
        if (instance == null) {
            instance = new OneTapAuthClient();
        }
        return instance;
    }

    /**
     * The number the carrier would confirm for this device, e.g. "86-13800138000"; null for none.
     */
    public synchronized void setSimNumber(String number) {
        this.simNumber = number;
    }

    /**
     * While true, the authorization step ends as if the user closed the carrier's page.
     */
    public synchronized void setUserDeclines(boolean declines) {
        this.userDeclines = declines;
    }

    public synchronized boolean isAvailable(Context context) {
        return context != null && !TextUtils.isEmpty(simNumber);
    }

    /**
     * The number with its middle digits hidden, as the consent page shows it; null if unavailable.
     */
    public synchronized String getMaskedNumber() {
        if (TextUtils.isEmpty(simNumber)) {
            return null;
        }
        String n = simNumber;
        int dash = n.indexOf('-');
        String local = dash >= 0 ? n.substring(dash + 1) : n;
        if (local.length() <= 7) {
            return local;
        }
        return local.substring(0, 3) + "****" + local.substring(local.length() - 4);
    }

    /**
     * Asks for a sign-in token for the SIM's number; the answer comes on the main thread.
     */
    public void requestToken(Context context, final TokenCallback callback) {
        final String number;
        final boolean declines;
        synchronized (this) {
            number = isAvailable(context) ? simNumber : null;
            declines = userDeclines;
        }
        mainHandler.post(() -> {
            if (callback == null) {
                return;
            }
            if (number == null) {
                callback.onFailure(ERROR_UNAVAILABLE, "one-tap sign-in unavailable");
            } else if (declines) {
                callback.onFailure(ERROR_USER_CANCELLED, "cancelled");
            } else {
                String raw = number + "|" + System.currentTimeMillis();
                callback.onToken("ot1." + Base64.encodeToString(raw.getBytes(StandardCharsets.UTF_8),
                        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
            }
        });
    }
}
