/*
 * Gives the VoIP tests one shared in-process SIP server on loopback, created lazily under the
 * class lock. Every call also resets its answer mode and writes its address and transport into the
 * given application's settings. Tests poll with await(), which keeps the main looper running while
 * the server and the engine work on their own threads. They then slice the server's event log from
 * a saved mark with eventsSince().
 */
package dravavex.voip;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zentafen.m.feature.voip.VoipInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.function.BooleanSupplier;

import dravavex.voip.core.SipConfig;
import dravavex.voip.util.SettingUtils;
import sipserver.SipServer;

/**
 * The SIP stand-in the VoIP tests call. The engine binds its user agent once per Robolectric
 * sandbox, to the endpoint of the first call's settings, so every test of the sandbox shares this
 * one server, started on a free loopback port the first time.
 */
public final class LoopbackSip {

    /**
     * The only account the server is given, and the one tests register with.
     */
    public static final String USER = "2005";
    /**
     * Taken from VoipInfo so the server expects the same password the app sends.
     */
    public static final String PASSWORD = new VoipInfo().getPassword();
    /** Calls to this number ring, then get 486 Busy Here. */
    public static final String BUSY_NUMBER = "4860";

    /**
     * Server call states that count as still open; server() waits until the last call is in none
     * of them.
     */
    private static final List<String> LIVE = java.util.Arrays.asList("trying", "ringing", "answered", "confirmed");
    private static SipServer server;

    private LoopbackSip() {
    }

    /** The server, with this test's application pointed at it. */
    public static synchronized SipServer server(Context app) throws Exception {
        if (server == null) {
            int port;
            // Binding port 0 lets the system choose a free port. The socket is closed again right
            // away so the SIP server can bind that port.
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                port = socket.getLocalPort();
            }
            server = new SipServer("127.0.0.1", port, "tcp").addUser(USER, PASSWORD)
                    .refuse(BUSY_NUMBER, 486).setDelays(100, 300).start();
        }
        // An earlier test's call may still be closing on the server (its BYE in flight): let it end first.
        await(() -> server.lastCall() == null || !LIVE.contains(server.lastCall().state), 3000);
        // Reset every time because the server outlives each test and a test may switch auto-answer
        // off, as the cancel test does.
        server.setAutoAnswer(true);
        // Written on every call so the current application's settings point at this server,
        // whatever an earlier test left there.
        SettingUtils.set(app, SipConfig.KEY_SERVER_ENDPOINTS, "127.0.0.1:" + server.getPort());
        SettingUtils.set(app, SipConfig.KEY_SERVER_TRANSPORT, "tcp");
        return server;
    }

    /** Install-time permissions; RECORD_AUDIO too when withMicrophone. */
    public static void grant(Context app, boolean withMicrophone) {
        shadowOf((android.app.Application) app).grantPermissions(
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET);
        if (withMicrophone) {
            shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
    }

    /** The context the engine kept from its first start (its audio and network state live there). */
    public static Context engineContext() {
        // Read from WebRTC's ContextUtils, which keeps the application context it was handed.
        return org.webrtc.ContextUtils.getApplicationContext();
    }

    public static ConnectivityManager engineConnectivity() {
        return (ConnectivityManager) engineContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // Uses wall-clock time, not Robolectric's clock, because the SIP exchange runs on real
        // sockets and threads. Each round runs the main looper, checks the condition, then sleeps
        // 20 ms.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Server events logged since mark (a size of events() taken before). */
    public static List<String> eventsSince(SipServer server, int mark) {
        List<String> events = server.events();
        // A mark past the end gives an empty list instead of an exception.
        return events.subList(Math.min(mark, events.size()), events.size());
    }
}
