/*
 * Stand-in for the vendor risk-check SDK (device fingerprint plus no-captcha session) that the
 * sign-in screens reach through com.zentafen.m.feature.security.SecurityVerifier. The real SDK
 * is closed and not on Maven Central. This one keeps the same shape: a per-scene policy (is the
 * check on, must the user also pass an image captcha), and an asynchronous check that returns a
 * session id and an opaque risk token for the app's server to verify. It decides nothing about
 * risk itself: the policy is what the vendor console would configure, set through setPolicy.
 */
package riskcheck;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class RiskCheckClient {

    public static final int ERROR_NOT_INITIALIZED = 1;
    public static final int ERROR_REJECTED = 2;

    /**
     * What the console sets for one scene.
     */
    public static final class Policy {
        public final boolean enabled;
        public final boolean captchaRequired;

        public Policy(boolean enabled, boolean captchaRequired) {
            this.enabled = enabled;
            this.captchaRequired = captchaRequired;
        }
    }

    /**
     * One passed check: the session it opened and the token that proves it.
     */
    public static final class Result {
        public final String scene;
        public final String sessionId;
        public final String token;

        Result(String scene, String sessionId, String token) {
            this.scene = scene;
            this.sessionId = sessionId;
            this.token = token;
        }
    }

    public interface Callback {
        void onSuccess(Result result);

        void onFailure(int code, String message);
    }

    private static final Policy DEFAULT_POLICY = new Policy(true, false);
    private static RiskCheckClient instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Policy> policies = new HashMap<>();
    private String deviceId;
    private String rejectMessage;

    private RiskCheckClient() {
    }

    public static synchronized RiskCheckClient getInstance() {
        if (instance == null) {
            instance = new RiskCheckClient();
        }
        return instance;
    }

    /**
     * Reads the device id the tokens are bound to. Safe to call more than once.
     */
    public synchronized void init(Context context) {
        if (deviceId != null || context == null) {
            return;
        }
        String id = null;
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (RuntimeException ignored) {
        }
        deviceId = TextUtils.isEmpty(id) ? UUID.randomUUID().toString() : id;
    }

    public synchronized boolean isInitialized() {
        return deviceId != null;
    }

    public synchronized Policy getPolicy(String scene) {
        Policy policy = policies.get(scene);
        return policy != null ? policy : DEFAULT_POLICY;
    }

    public synchronized void setPolicy(String scene, Policy policy) {
        if (policy == null) {
            policies.remove(scene);
        } else {
            policies.put(scene, policy);
        }
    }

    /**
     * While set, every check fails with this message, as the SDK does for a device it blocks.
     */
    public synchronized void setRejectMessage(String message) {
        this.rejectMessage = message;
    }

    /**
     * Runs the check for one account in one scene; the callback comes on the main thread.
     */
    public void check(final String scene, final String account, final Callback callback) {
        final String id;
        final String reject;
        synchronized (this) {
            id = deviceId;
            reject = rejectMessage;
        }
        mainHandler.post(() -> {
            if (callback == null) {
                return;
            }
            if (id == null) {
                callback.onFailure(ERROR_NOT_INITIALIZED, "risk check not initialized");
            } else if (reject != null) {
                callback.onFailure(ERROR_REJECTED, reject);
            } else {
                String sessionId = UUID.randomUUID().toString().replace("-", "");
                callback.onSuccess(new Result(scene, sessionId, makeToken(id, scene, account, sessionId)));
            }
        });
    }

    private String makeToken(String id, String scene, String account, String sessionId) {
        byte[] nonce = new byte[12];
        random.nextBytes(nonce);
        String material = id + '|' + scene + '|' + account + '|' + sessionId + '|'
                + System.currentTimeMillis() + '|' + Base64.encodeToString(nonce, Base64.NO_WRAP);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(material.getBytes(StandardCharsets.UTF_8));
            return "rk1." + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
