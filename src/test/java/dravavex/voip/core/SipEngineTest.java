/*
 * Runs the call engine through CallApi as a real SIP client of the shared LoopbackSip server,
 * recording its state and error callbacks. Each test checks both those callbacks and the sequence
 * of events the server logs. Every test starts by pointing settings at the server, granting
 * permissions and initializing CallApi. Teardown ends any call still live so the next test meets
 * an idle engine. connect() waits for state 4, and closed() waits for state 6 with no active
 * session; the tests build on these two wait points.
 */
package dravavex.voip.core;

import static dravavex.voip.LoopbackSip.await;
import static dravavex.voip.LoopbackSip.eventsSince;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dravavex.voip.CallApi;
import dravavex.voip.CallException;
import dravavex.voip.CallListener;
import dravavex.voip.LoopbackSip;
import dravavex.voip.basic.UserAgentCallListener;
import dravavex.voip.basic.UserAgentConfig;
import dravavex.voip.sip.CallUserAgent;
import dravavex.voip.util.SettingUtils;
import sipserver.SipServer;

/** The call engine as a caller against the SIP stand-in, and the rules its calls rest on. */
@RunWith(RobolectricTestRunner.class)
public class SipEngineTest {

    /**
     * Copy-on-write because the engine reports from its own threads while the test thread polls
     * and reads these lists.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private final List<Integer> errors = new CopyOnWriteArrayList<>();
    private final CallListener listener = new CallListener() {
        @Override
        public void onStateChanged(int state) {
            states.add(state);
        }

        @Override
        public void onNetworkStat(int level) {
        }

        @Override
        public void onError(int code) {
            errors.add(code);
        }

        @Override
        public void onNetworkDetailReport(int rtt, int bytesSent, int bytesReceived, int packetsSent, int packetsReceived,
                                          int sentPacketLost, int recvPacketLost, int sendJitter, int recvJitterBuffer) {
        }
    };
    private Application app;
    private SipServer server;

    @Before
    public void setUp() throws Exception {
        // The sandbox's application. The engine may still hold the context from its first start;
        // see LoopbackSip.engineContext.
        app = RuntimeEnvironment.getApplication();
        server = LoopbackSip.server(app);
        // The microphone is included here; the busy-call test revokes it inside its own body.
        LoopbackSip.grant(app, true);
        // No enterprise id: the admin registration is skipped, the SIP side is what these tests are about.
        CallApi.initialize(app, "", "", LoopbackSip.USER, LoopbackSip.PASSWORD);
        // Added per test and removed in tearDown, so a finished test's listener hears nothing from
        // later calls.
        CallApi.addListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        CallApi.removeListener(listener);
        // The password lives on the engine's singleton config, so a changed value would otherwise
        // make every later call fail authentication.
        SipClient.getInstance().getSipConfig().setSipPassword(LoopbackSip.PASSWORD);
        // A call left open is ended and awaited for up to 5 s so the next test starts with no
        // session.
        if (CallApi.activeSession() != null) {
            CallApi.terminateCall();
            await(() -> CallApi.activeSession() == null, 5000);
        }
    }

    private CallSession connect(String number) throws Exception {
        CallApi.call(number);
        // Taken right after call() because activeSession() goes back to null once the call closes.
        // The tests read end codes from this object afterwards.
        CallSession session = CallApi.activeSession();
        // The assertion message names state 4 as connected; the wait fails the test after 8 s.
        assertTrue("connected", await(() -> states.contains(4), 8000));
        return session;
    }

    private boolean closed() throws InterruptedException {
        // Closed requires both that state 6 was reported and that the engine has dropped its
        // session.
        return await(() -> states.contains(6) && CallApi.activeSession() == null, 6000);
    }

    @Test
    public void callerCallIsChallengedRingsConnectsSendsKeysAndHangsUp() throws Exception {
        // Earlier tests' events stay in the shared server's log, so the size taken before acting
        // marks where this test's own events begin.
        int mark = server.events().size();
        CallSession session = connect("10010");
        // From the first state 2 on, exactly 2, 3, 4 must follow; anything reported before 2 is
        // skipped.
        assertEquals(Arrays.asList(2, 3, 4), states.subList(states.indexOf(2), states.size()));
        // The ACK goes out only after the 200 arrives, so it is awaited before the whole sequence
        // is compared.
        assertTrue(await(() -> eventsSince(server, mark).contains("ACK"), 3000));
        // The first INVITE is challenged with 407 and resent with the user's credentials. The
        // server then sends 100 Trying, 180 Ringing and 200 OK, and the engine closes the exchange
        // with an ACK.
        assertEquals(Arrays.asList("INVITE 10010", "407", "INVITE 10010", "AUTH " + LoopbackSip.USER, "100", "180", "200", "ACK"),
                eventsSince(server, mark));
        SipServer.Call call = server.call(session.getCid());

        CallApi.sendDtmf("7");
        assertTrue(await(() -> call.digits().equals("7"), 3000));
        // Read from the engine's kept context, since the engine changes audio state there.
        AudioManager audio = (AudioManager) LoopbackSip.engineContext().getSystemService(Context.AUDIO_SERVICE);
        CallApi.enableAudio(false);
        CallApi.enableSpeaker(true);
        assertTrue(await(() -> audio.isMicrophoneMute() && audio.isSpeakerphoneOn(), 2000));

        CallApi.terminateCall();
        assertTrue(closed());
        // A hangup from this side ends with LOCAL_BYE, and the server marks its call ended.
        assertEquals(CallSession.LOCAL_BYE, session.getEndCode());
        assertTrue(await(() -> "ended".equals(call.state), 3000));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void wrongPasswordIsRetriedOnceThenRejected() throws Exception {
        // Changed on the singleton config; tearDown puts it back.
        SipClient.getInstance().getSipConfig().setSipPassword("wrong");
        int mark = server.events().size();
        CallApi.call("10011");
        CallSession session = CallApi.activeSession();
        assertTrue(closed());
        // After the 407 there is exactly one retry, which the server answers with 403, and no
        // third INVITE follows.
        assertEquals(Arrays.asList("INVITE 10011", "407", "INVITE 10011", "403"), eventsSince(server, mark));
        // A refusal from the server is recorded as REMOTE_REJECT.
        assertEquals(CallSession.REMOTE_REJECT, session.getEndCode());
    }

    @Test
    public void callNotAnsweredYetIsCancelled() throws Exception {
        // With auto-answer off the call stays ringing; the next server() call turns it back on.
        server.setAutoAnswer(false);
        CallApi.call("10012");
        CallSession session = CallApi.activeSession();
        assertTrue(await(() -> states.contains(2), 5000));
        SipServer.Call call = server.call(session.getCid());
        // Hanging up before an answer makes the server mark the call cancelled and answer the
        // INVITE with 487. The end code is still LOCAL_BYE.
        CallApi.terminateCall();
        assertTrue(closed());
        assertTrue(await(() -> "cancelled".equals(call.state) && server.events().contains("487"), 3000));
        assertEquals(CallSession.LOCAL_BYE, session.getEndCode());
    }

    @Test
    public void farEndRefreshKeepsTheCallAndItsByeEndsIt() throws Exception {
        CallSession session = connect("10013");
        int mark = server.events().size();
        // The server refreshes the session with UPDATE and gets a 200. The same session stays
        // active and state 6 is never reported.
        server.update(session.getCid());
        assertTrue(await(() -> eventsSince(server, mark).contains("RESP 200 UPDATE"), 3000));
        assertSame(session, CallApi.activeSession());
        assertFalse(states.contains(6));

        // A BYE from the server closes the call; the engine replies 200 and the end code is
        // REMOTE_BYE.
        server.hangUp(session.getCid());
        assertTrue(closed());
        assertTrue(await(() -> eventsSince(server, mark).contains("RESP 200 BYE"), 3000));
        assertEquals(CallSession.REMOTE_BYE, session.getEndCode());
    }

    @Test
    public void secondCallWhileBusyIsIgnoredAndNoMicrophoneRefusesTheCall() throws Exception {
        CallSession session = connect("10014");
        int mark = server.events().size();
        // A second call while one is active is dropped: no INVITE leaves and the session stays the
        // same.
        CallApi.call("10015");
        assertSame(session, CallApi.activeSession());
        assertFalse(eventsSince(server, mark).contains("INVITE 10015"));
        CallApi.terminateCall();
        assertTrue(closed());

        // Without the microphone, call() throws CallException with code 2 and no session is
        // created.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        try {
            CallApi.call("10016");
            fail("called without the microphone");
        } catch (CallException e) {
            assertEquals(2, e.getCode());
        }
        assertNull(CallApi.activeSession());
    }

    @Test
    public void incomingCallIsTurnedDownBusy() throws Exception {
        // The server calls the engine's user agent directly, on the port of its first listening
        // point.
        int port = SipClient.getInstance().getUserAgent().getSipProvider().getListeningPoints()[0].getPort();
        int mark = server.events().size();
        server.callAgent("9000", LoopbackSip.USER, "127.0.0.1", port);
        // The engine answers the incoming INVITE with 486, opens no session and reports no state.
        assertTrue(await(() -> eventsSince(server, mark).contains("RESP 486 INVITE"), 5000));
        assertNull(CallApi.activeSession());
        assertTrue(states.isEmpty());
    }

    @Test
    public void agentHandsCallEventsToItsCallListener() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        // A bare user agent outside CallApi with its own listener, bound to its own free port.
        CallUserAgent agent = new CallUserAgent("bridge-test");
        agent.setCallUserAgentListener(new UserAgentCallListener() {
            @Override
            public String onCallIn(String cid, String from, String to, String sdp) {
                // Records caller, callee and whether the offered SDP carries an audio line.
                heard.add("in " + from + ">" + to + (sdp.contains("m=audio") ? " sdp" : ""));
                return cid;
            }

            @Override
            public void onRinging(String cid, String sdp) {
            }

            @Override
            public void onAccept(String cid, String sdp) {
            }

            @Override
            public void onBye(String cid) {
                heard.add("bye " + cid);
            }

            @Override
            public void onCancel(String cid) {
            }

            @Override
            public void onReject(String cid) {
            }

            @Override
            public void onUpdate(String cid, String sdp) {
            }
        });
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        UserAgentConfig config = new UserAgentConfig();
        // The fs keys give the server's address, port and transport; listeningIp and localPort say
        // where the agent listens.
        config.put("fsAddr", "127.0.0.1");
        config.put("fsPort", String.valueOf(server.getPort()));
        config.put("fsTrans", "tcp");
        config.put("listeningIp", "127.0.0.1");
        config.put("localPort", String.valueOf(port));
        // bind must succeed. unBind sits in the finally block so the agent releases its port even
        // when an assertion fails.
        assertTrue(agent.bind(null, config));
        try {
            int mark = server.events().size();
            String cid = server.callAgent("9001", "3003", "127.0.0.1", port);
            // By the time the server sees the agent's 180, onCallIn must already have recorded the
            // call.
            assertTrue(await(() -> eventsSince(server, mark).contains("RESP 180 INVITE"), 5000));
            assertEquals(Arrays.asList("in 9001>3003 sdp"), heard);

            // Accepting with a minimal SDP draws the server's ACK. The server's BYE then reaches
            // onBye with the same cid.
            agent.accept(cid, "3003", "v=0\r\n");
            assertTrue(await(() -> eventsSince(server, mark).contains("SEND ACK"), 5000));
            server.hangUp(cid);
            assertTrue(await(() -> heard.contains("bye " + cid), 5000));
        } finally {
            agent.unBind();
        }
    }

    @Test
    public void secondaryEndpointBecomesPreferredOnceRemembered() {
        Context context = RuntimeEnvironment.getApplication();
        // Two comma-separated endpoints: the first has an explicit port, the second has none.
        SettingUtils.set(context, SipConfig.KEY_SERVER_ENDPOINTS, "10.0.0.1:5070, sip2.example");
        SipConfig config = SipConfig.getDefault(context);
        assertEquals("10.0.0.1:5070", config.getRemoteEndpoint());

        // Switching to the secondary takes its host; without a port it gets 5061, and the SIP
        // domain follows the host.
        config.setUsingSecondaryEndpoint(true);
        assertEquals("sip2.example", config.getRemoteIp());
        assertEquals(5061, config.getRemotePort());
        assertEquals("sip2.example", config.getSipUserCred().getSipDomain());

        // Remembering stores the secondary, with its port, as the new first endpoint and clears
        // the switch.
        config.rememberPreferedEndpoint();
        assertFalse(config.isUsingSecondaryEndpoint());
        assertEquals("sip2.example:5061", config.getRemoteEndpoint());
        // A fresh config reads the stored order back, and its secondary is now the old first
        // endpoint.
        SipConfig next = SipConfig.getDefault(context);
        assertEquals("sip2.example:5061", next.getRemoteEndpoint());
        next.setUsingSecondaryEndpoint(true);
        assertEquals("10.0.0.1:5070", next.getRemoteEndpoint());
    }
}
