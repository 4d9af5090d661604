/*
 * Answers whether the privacy agreement was accepted and runs the work that must wait for it: the
 * push service start, once per process, and a sticky completion event on every call.
 */
package com.zentafen.m.common;

import com.zentafen.m.feature.launch.AgreementDialog;
import com.zentafen.m.feature.push.MixPushManager;

import org.greenrobot.eventbus.EventBus;

/**
 * 隐私协议状态与同意后的启动工作
 */
public class AgreementUtil {

    /**
     * Splash screens created in this process, counted by SplashActivity.
     */
    public static int launchCount = 0;

    /**
     * Guards the push init, so later calls only post the event again.
     */
    private static boolean initialized = false;

    /**
     * Whether the user has accepted the agreement: the flag AgreementDialog stores when "agree" is
     * tapped (SP key_agreement_check).
     */
    public static boolean isAgreed() {
        return AgreementDialog.isAgreed();
    }

    /**
     * Runs the start-up work that needs the user's consent (once per process), then posts the
     * sticky {@link TaskCompletedEvent}, on every call, so a waiting splash screen goes on. The
     * splash calls this only after consent (AgreementDialog writes its flag just after its agree
     * listener has started this path, so the flag is not checked again here).
     */
    public static void initialize() {
        if (!initialized) {
            initialized = true;
            MixPushManager.getInstance().init(MainApplication.getInstance());
        }
        // The event is sticky, so a splash screen that subscribes after this post still receives
        // it.
        EventBus.getDefault().postSticky(new TaskCompletedEvent());
    }
}
