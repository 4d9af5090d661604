/*
 * Gates the sending of a verification code behind RiskCheckClient's policy for one scene. verify
 * always calls onSecuritySwitch first. If the check is off, setLoginParams follows at once.
 * Otherwise the order is onSecurityVerifying, the asynchronous check, onSecurityInfo,
 * onSecurityDone, then setLoginParams either right away or from the captcha dialog. A failed check
 * ends with onSecurityDone then onError. setListener must come before verify, and every callback
 * is dropped once the activity is finishing or destroyed.
 */
package com.zentafen.m.feature.security;

import android.app.Activity;

import com.zentafen.m.feature.account.GraphicCaptchaDialog;

import riskcheck.RiskCheckClient;

/**
 * Runs the risk check before a verification code is sent (sign-in, bind, reset, cancellation
 * query). verify(account) reads the scene's switch, asks the risk service for a session and
 * token, shows the image captcha first when the switch demands it, and hands the result to the
 * listener through setLoginParams(riskToken, sessionId, account, type), which sends the code.
 * onSecurityVerifying/onSecurityDone bracket the wait; onError reports a failed check.
 */
public class SecurityVerifier {

    public static final String SCENE_LOGIN = "login";

    /**
     * setLoginParams type: the check is switched off and both tokens are empty.
     */
    public static final int TYPE_NONE = 0;
    /**
     * setLoginParams type: passed the silent risk check.
     */
    public static final int TYPE_RISK = 1;
    /**
     * setLoginParams type: passed the risk check and the image captcha; the session id is the
     * captcha's.
     */
    public static final int TYPE_CAPTCHA = 2;

    public interface SecurityListener {
        void onSecuritySwitch(ZZCSecuritySwitch securitySwitch, String scene);

        void onSecurityInfo(ZZCSecurityInfo info, String scene);

        /**
         * @param riskToken the risk service's token ("" when the check is off)
         * @param sessionId the checked session ("" when the check is off)
         * @param account   the phone ("code-number") or e-mail that was checked
         * @param type      {@link #TYPE_NONE}, {@link #TYPE_RISK} or {@link #TYPE_CAPTCHA}
         */
        void setLoginParams(String riskToken, String sessionId, String account, int type);

        void onError(String message);

        void onSecurityVerifying();

        void onSecurityDone();
    }

    private final Activity activity;
    private final String scene;
    private SecurityListener listener;
    private GraphicCaptchaDialog captchaDialog;

    public SecurityVerifier(Activity activity) {
        this(activity, SCENE_LOGIN);
    }

    public SecurityVerifier(Activity activity, String scene) {
        this.activity = activity;
        this.scene = scene;
        // Hands the shared client the application context rather than the activity. This runs on
        // every construction.
        RiskCheckClient.getInstance().init(activity.getApplicationContext());
    }

    public void setListener(SecurityListener listener) {
        this.listener = listener;
    }

    public ZZCSecuritySwitch getSwitch() {
        RiskCheckClient.Policy policy = RiskCheckClient.getInstance().getPolicy(scene);
        // A new switch is built on each call, so every verify reads the policy fresh.
        return new ZZCSecuritySwitch(scene, policy.enabled, policy.captchaRequired);
    }

    /**
     * @param account the phone ("code-number") or e-mail address a code is to be sent to
     */
    public void verify(final String account) {
        // With no listener, or a closed screen, the call returns without any callback.
        if (listener == null || isActivityGone()) {
            return;
        }
        final ZZCSecuritySwitch securitySwitch = getSwitch();
        listener.onSecuritySwitch(securitySwitch, scene);
        if (!securitySwitch.isEnabled()) {
            // With the check off, no request is made and neither onSecurityVerifying nor
            // onSecurityDone fires.
            listener.setLoginParams("", "", account, TYPE_NONE);
            return;
        }
        listener.onSecurityVerifying();
        RiskCheckClient.getInstance().check(scene, account, new RiskCheckClient.Callback() {
            @Override
            public void onSuccess(RiskCheckClient.Result result) {
                // Checked again because the result can arrive after the screen has closed or the
                // listener was replaced with null.
                if (listener == null || isActivityGone()) {
                    return;
                }
                ZZCSecurityInfo info = new ZZCSecurityInfo(scene, result.sessionId, result.token);
                listener.onSecurityInfo(info, scene);
                // Done before setLoginParams: the code request that follows shows its own loading.
                listener.onSecurityDone();
                if (securitySwitch.isCaptchaRequired()) {
                    // The captured info carries this check's risk token into the dialog's
                    // callback.
                    showCaptcha(account, info);
                } else {
                    listener.setLoginParams(info.getRiskToken(), info.getSessionId(), account, TYPE_RISK);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                if (listener == null || isActivityGone()) {
                    return;
                }
                // The waiting state is closed before the error is reported.
                listener.onSecurityDone();
                listener.onError(message);
            }
        });
    }

    private void showCaptcha(final String account, final ZZCSecurityInfo info) {
        // Only one captcha dialog is kept. One still showing from an earlier verify is dismissed
        // before the new one takes the field.
        if (captchaDialog != null && captchaDialog.isShowing()) {
            captchaDialog.dismiss();
        }
        captchaDialog = new GraphicCaptchaDialog(activity)
                .setPhone(account)
                .setListener((dialog, captchaSessionId) -> {
                    // The dialog closes even when the activity is gone and the result is then
                    // dropped.
                    dialog.dismiss();
                    if (listener != null && !isActivityGone()) {
                        listener.setLoginParams(info.getRiskToken(), captchaSessionId, account, TYPE_CAPTCHA);
                    }
                });
        captchaDialog.show();
    }

    private boolean isActivityGone() {
        // Checked before each listener call, since the check result and the dialog answer arrive
        // after verify has returned.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
