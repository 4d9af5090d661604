/*
 * Stand-in for the Google WebRTC Android library (org.webrtc, 2018 builds), which is native code
 * and not served: plain Java with the members the VoIP code calls. It produces no media.
 */
package org.webrtc;

import android.content.Context;

/** Keeps the application context given to PeerConnectionFactory.initialize. */
public class ContextUtils {
    private static Context applicationContext;

    /**
     * Null is stored; the real initialize throws on null.
     */
    public static void initialize(Context context) {
        applicationContext = context;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
