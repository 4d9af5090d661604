/*
 * Exercises the VoIP call screen against a SIP server from LoopbackSip, plus a BackendServer whose
 * base URL becomes the custom host before each test. The main test follows a call link from
 * HomeActivity through the microphone request into VOIPActivity. It watches the tip go from
 * calling to ringing to connected, and checks the timer, mute and speaker. It then minimises the
 * screen and reopens it from the same link, finding the call still running before hanging up. The
 * other tests build the screen with dial, which fills the shared VoipInfo singleton. They cover
 * keypad tones, a refused call and a lost network. Assertions read CallController's shared call
 * state, the SipServer's call records and the screen's views.
 */
package com.zentafen.m.feature.voip;

import static dravavex.voip.LoopbackSip.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zentafen.app.util.UrlRouter;
import com.zentafen.m.R;
import com.zentafen.m.feature.home.HomeActivity;
import com.zentafen.m.network.NetworkConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import dravavex.voip.CallApi;
import dravavex.voip.LoopbackSip;
import dravavex.voip.util.SettingUtils;
import server.BackendServer;
import sipserver.SipServer;

/** The VoIP call screen, from the link that starts a call to the end of the call. */
@RunWith(RobolectricTestRunner.class)
public class VoipCallTest {

    /**
     * The account is LoopbackSip.USER and the number is appended, as in LINK + "10086".
     */
    private static final String LINK = "zzczijia://native.to/app/voip?account=" + LoopbackSip.USER + "&callNumber=";

    private BackendServer backend;
    private Application app;
    private SipServer sip;

    @Before
    public void setUp() throws Exception {
        // The backend's base URL becomes the custom host, so requests the app makes in these tests
        // reach this server.
        backend = BackendServer.start(0);
        NetworkConfig.setEnv(NetworkConfig.ENV_CUSTOM);
        NetworkConfig.setCustomHost(backend.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
        sip = LoopbackSip.server(app);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private String text(int id) {
        return app.getString(id);
    }

    /** The next screen the activity started (the system's permission dialog is no screen of ours). */
    private static Intent nextScreen(ShadowActivity activity) {
        // Intents without a component are skipped, so null means no screen of ours was started.
        // Each call consumes entries from the queue.
        Intent intent = activity.getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            intent = activity.getNextStartedActivity();
        }
        return intent;
    }

    private static void click(VOIPActivity screen, int id) {
        View button = screen.findViewById(id);
        button.performClick();
        // Runs the work the click posted to the main looper before the caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric leaves an activity's window reported as not shown; the window manager says it is, which lets the timer tick. */
    private static ActivityController<VOIPActivity> shown(ActivityController<VOIPActivity> controller) {
        // setup takes the activity through create, start and resume before the window is marked
        // visible.
        controller.setup().get().getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        return controller;
    }

    /** The call screen for a call to number, placed the way the link places it once the microphone is allowed. */
    private ActivityController<VOIPActivity> dial(String number) {
        // The VoipInfo singleton is filled before newIntent reads it. No permission request
        // happens on this path, so tests that use dial call grant first.
        VoipInfo info = VoipInfo.getInstance();
        info.setAccount(LoopbackSip.USER);
        info.setCallNumber(number);
        return shown(Robolectric.buildActivity(VOIPActivity.class, VOIPActivity.newIntent(app, info)));
    }

    private static boolean connected(VOIPActivity screen, String calling) throws InterruptedException {
        TextView tip = screen.findViewById(R.id.tip);
        Chronometer timer = screen.findViewById(R.id.chronometer);
        // Polls for up to 8000 ms until the tip shows the given text and the timer is visible.
        return await(() -> calling.contentEquals(tip.getText()) && timer.getVisibility() == View.VISIBLE, 8000);
    }

    @Test
    public void linkPlacesCallThatRingsConnectsMutesMinimisesAndHangsUp() throws Exception {
        // This test passes false to grant and then expects the app to ask for RECORD_AUDIO itself.
        LoopbackSip.grant(app, false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowActivity homeShadow = shadowOf(home);
        // Drains what the home screen started during setup, so the next nextScreen sees only what
        // the link opens.
        while (nextScreen(homeShadow) != null) {
            // what the home screen opened itself
        }
        UrlRouter.openUrl(home, LINK + "10086");
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.PermissionsRequest asked = homeShadow.getLastRequestedPermission();
        assertNotNull("the microphone is asked for", asked);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        // Until the permission result arrives, the link must not have opened the call screen.
        assertEquals(null, nextScreen(homeShadow));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The test calls onRequestPermissionsResult itself to deliver the grant; only then is
        // VOIPActivity expected to start.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = nextScreen(homeShadow);
        assertEquals(VOIPActivity.class.getName(), started.getComponent().getClassName());

        // Event count before this call, so eventsSince looks only at the INVITE this screen sends.
        int mark = sip.events().size();
        ActivityController<VOIPActivity> controller = shown(Robolectric.buildActivity(VOIPActivity.class, started));
        VOIPActivity screen = controller.get();
        TextView tip = screen.findViewById(R.id.tip);
        Chronometer timer = screen.findViewById(R.id.chronometer);
        assertEquals(text(R.string.calling), tip.getText().toString());
        assertTrue(await(() -> text(R.string.call_ringing).contentEquals(tip.getText()), 5000));
        assertTrue(connected(screen, text(R.string.call_calling)));
        assertTrue(LoopbackSip.eventsSince(sip, mark).contains("INVITE 10086"));
        SipServer.Call call = sip.lastCall();
        assertEquals("10086", call.to);
        assertEquals("00:00", timer.getText().toString());
        // 65500 ms is 1 min 5.5 s, so the timer should read about 01:05; the prefix check accepts
        // 01:00 through 01:09.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(65500));
        // ticks land on the second only roughly under the paused clock
        assertTrue(timer.getText().toString(), timer.getText().toString().startsWith("01:0"));

        // Mute and speaker are read from the AudioManager of LoopbackSip's engine context.
        AudioManager audio = (AudioManager) LoopbackSip.engineContext().getSystemService(Context.AUDIO_SERVICE);
        click(screen, R.id.call_mute_iv);
        click(screen, R.id.call_hand_free_iv);
        assertTrue(audio.isMicrophoneMute());
        assertTrue(audio.isSpeakerphoneOn());
        VoipInfo state = CallController.getInstance().getCallState();
        // The shared call state must reflect both toggles while the call stays active.
        assertTrue(state.isMute() && state.isSpeaker() && state.isActive());

        // licence check: the stand-in refuses the enterprise secret; the SDK only stays unregistered
        assertTrue(await(() -> backend.requests().stream().anyMatch(r -> r.startsWith("POST /enterprise")), 3000));
        // The enterprise id setting stays unset, and no POST /user follows.
        assertEquals(null, SettingUtils.get(app, "dravavex.voip.enterprise_id", null));
        assertFalse(backend.requests().stream().anyMatch(r -> r.startsWith("POST /user")));

        // Minimising finishes the screen, and the test drives it to destroy. The SIP call must
        // still be confirmed, so the call outlives the screen.
        click(screen, R.id.call_minimize_iv);
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        assertEquals("confirmed", call.state);

        // The same link now opens the call screen straight away, with no permission prompt in
        // between.
        UrlRouter.openUrl(home, LINK + "10086");
        shadowOf(Looper.getMainLooper()).idle();
        started = nextScreen(homeShadow);
        assertEquals(VOIPActivity.class.getName(), started.getComponent().getClassName());
        mark = sip.events().size();
        controller = shown(Robolectric.buildActivity(VOIPActivity.class, started));
        screen = controller.get();
        assertEquals(text(R.string.call_calling), ((TextView) screen.findViewById(R.id.tip)).getText().toString());
        // The reopened screen resumes the running call: connected tip, a timer carried over at
        // 01:05, mute still selected, and no new INVITE since the mark.
        assertEquals("01:05", ((Chronometer) screen.findViewById(R.id.chronometer)).getText().toString());
        assertTrue(screen.findViewById(R.id.call_mute_iv).isSelected());
        assertFalse(LoopbackSip.eventsSince(sip, mark).contains("INVITE 10086"));

        click(screen, R.id.call_hand_up_iv);
        assertTrue(screen.isFinishing());
        // state is the VoipInfo read earlier, and it must turn idle once the SIP call ends.
        assertTrue(await(() -> "ended".equals(call.state) && state.isIdle(), 5000));
    }

    @Test
    public void keypadSendsTonesAndShowsTheDialedNumber() throws Exception {
        LoopbackSip.grant(app, true);
        VOIPActivity screen = dial("10087").get();
        assertTrue(connected(screen, text(R.string.call_calling)));
        SipServer.Call call = sip.lastCall();

        click(screen, R.id.call_keyboard_iv);
        DialKeyBoardFragment keypad = null;
        // Scans the fragments for the keypad; if several match, the last one wins.
        for (androidx.fragment.app.Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialKeyBoardFragment) {
                keypad = (DialKeyBoardFragment) f;
            }
        }
        assertNotNull(keypad);
        RecyclerView keys = keypad.getView().findViewById(R.id.call_recyle_view);
        TextView number = keypad.getView().findViewById(R.id.call_number);
        Chronometer timer = keypad.getView().findViewById(R.id.chronometer);
        assertEquals(View.VISIBLE, timer.getVisibility());
        // The RecyclerView needs a measure and layout pass to create its item views; 1080 by 1600
        // is large enough to lay out all 12 keys.
        keys.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        keys.layout(0, 0, 1080, 1600);
        assertEquals(12, keys.getChildCount());

        // On a row-major 3-by-4 pad (1 2 3 / 4 5 6 / 7 8 9 / * 0 #), child 4 is "5" and child 11
        // is "#", which gives the "5#" below.
        keys.getChildAt(4).performClick();
        keys.getChildAt(11).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5#", number.getText().toString());
        // Once digits are shown, the keypad's timer is hidden.
        assertEquals(View.GONE, timer.getVisibility());
        // The digits must reach the SIP call as tones and also be stored as the call command.
        assertTrue(await(() -> "5#".equals(call.digits()), 3000));
        assertEquals("5#", CallController.getInstance().getCallState().getCallCommand());

        keypad.getView().findViewById(R.id.call_hand_up_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertTrue(await(() -> "ended".equals(call.state), 5000));
    }

    @Test
    public void refusedCallSaysTheFarEndIsBusy() throws Exception {
        LoopbackSip.grant(app, true);
        // LoopbackSip.BUSY_NUMBER is refused by the server; the screen must close by itself within
        // 8 s and show the refused toast.
        VOIPActivity screen = dial(LoopbackSip.BUSY_NUMBER).get();
        assertTrue(await(screen::isFinishing, 8000));
        assertEquals(text(R.string.call_refused), ShadowToast.getTextOfLatestToast());
        assertEquals("refused", sip.lastCall().state);
        assertTrue(CallController.getInstance().getCallState().isIdle());
    }

    @Test
    public void droppedNetworkWarnsThenEndsTheCallWithTheNetworkMessage() throws Exception {
        LoopbackSip.grant(app, true);
        VOIPActivity screen = dial("10088").get();
        assertTrue(connected(screen, text(R.string.call_calling)));
        TextView tip = screen.findViewById(R.id.tip);
        View networkTip = screen.findViewById(R.id.network_tip);
        Chronometer timer = screen.findViewById(R.id.chronometer);
        assertEquals(View.GONE, networkTip.getVisibility());

        // The engine's connectivity manager is separate from the app's; its active network is
        // saved so the finally block can restore it.
        ConnectivityManager engineNet = LoopbackSip.engineConnectivity();
        NetworkInfo network = engineNet.getActiveNetworkInfo();
        try {
            // A null active network makes the engine see no connection in the middle of the call.
            shadowOf(engineNet).setActiveNetworkInfo(null);
            // The network tip appears first, then the tip text changes, the timer hides and the
            // session ends.
            assertTrue(await(() -> networkTip.getVisibility() == View.VISIBLE, 5000));
            assertTrue(await(() -> text(R.string.call_network_not_available2).contentEquals(tip.getText()), 8000));
            assertEquals(View.GONE, timer.getVisibility());
            assertTrue(await(() -> CallApi.activeSession() == null, 5000));
            shadowOf(Looper.getMainLooper()).idle();
            VoipInfo state = CallController.getInstance().getCallState();
            // Neither calling nor idle is how the state shows a call that ended in error.
            assertFalse("ended in error", state.isCalling() || state.isIdle());
            // the message stays a moment before the screen closes
            assertFalse(screen.isFinishing());
            // Two seconds of looper time are enough for the delayed close.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(screen.isFinishing());
        } finally {
            // Restored even when an assertion fails, so later code sees the engine's network
            // again.
            shadowOf(engineNet).setActiveNetworkInfo(network);
        }

        // With no network at all, the link says so instead of calling.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // This time it is the app's own connectivity that is cleared, so the link must toast and
        // start nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        while (nextScreen(shadowOf(home)) != null) {
            // what the home screen opened itself
        }
        UrlRouter.openUrl(home, LINK + "10089");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text(R.string.call_network_not_available2), ShadowToast.getTextOfLatestToast());
        assertEquals(null, nextScreen(shadowOf(home)));
    }
}
