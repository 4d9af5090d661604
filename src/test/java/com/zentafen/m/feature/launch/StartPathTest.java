/*
 * Runs the start path from the launcher intent through SplashActivity, with setUp pointing
 * NetworkConfig at a BackendServer on a free port. The consent dialog decides what happens next:
 * agreeing stores consent through AgreementUtil and starts HomeActivity, while declining finishes
 * the splash and starts nothing. Robolectric only records started activities, so the test builds
 * HomeActivity itself from the recorded intent and then checks the bottom tabs and the first tab's
 * fragment. tearDown clears the EventBus sticky events and BottomTabManager's config, both held in
 * singletons, so they do not leak into the next test.
 */
package com.zentafen.m.feature.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.velbelix.badgetab.BadgeTabView;
import com.zentafen.m.R;
import com.zentafen.m.common.AgreementUtil;
import com.zentafen.m.feature.home.HomeActivity;
import com.zentafen.m.feature.home.IndexHomeWebFragment;
import com.zentafen.m.feature.home.tab.BottomTabManager;
import com.zentafen.m.network.NetworkConfig;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.BackendServer;

/** The start: launcher intent, consent, start-up work, home screen with its bottom tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {
    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and getBaseUrl carries the chosen one.
        server = BackendServer.start(0);
        NetworkConfig.setEnv(NetworkConfig.ENV_CUSTOM);
        NetworkConfig.setCustomHost(server.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
        EventBus.getDefault().removeAllStickyEvents();
        BottomTabManager.getInstance().config = null;
    }

    @Test
    public void firstStartAsksConsentThenOpensHomeAndASecondStartSkipsTheDialog() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume.
        ActivityController<SplashActivity> first = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AgreementDialog);
        assertTrue(dialog.isShowing());
        // Nothing may start while consent is still pending.
        assertNull(shadowOf(app).peekNextStartedActivity());

        dialog.findViewById(R.id.yesTv).performClick();
        // The home start can come after queued work, so awaitStarted polls for it.
        Intent home = awaitStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(first.get().isFinishing());
        assertFalse(dialog.isShowing());
        assertTrue(AgreementUtil.isAgreed());
        first.destroy();

        // Robolectric only records the start, so HomeActivity is built from the recorded intent.
        ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class, home).setup();
        idle();
        BottomTabManager tabs = BottomTabManager.getInstance();
        List<String> ids = new ArrayList<>();
        // The tab ids are collected in the order of the tab layout's children.
        for (int i = 0; i < tabs.tabLayout.getChildCount(); i++) {
            ids.add(BottomTabManager.getTabItem((BadgeTabView) tabs.tabLayout.getChildAt(i)).tabId);
        }
        assertEquals(Arrays.asList("home", "kf", "monthly", "account"), ids);
        BadgeTabView firstTab = (BadgeTabView) tabs.tabLayout.getChildAt(0);
        assertTrue(firstTab.isChecked());
        // Tab fragments are tagged with their tab's url.
        Fragment fragment = homeController.get().getSupportFragmentManager()
                .findFragmentByTag(BottomTabManager.getTabItem(firstTab).url);
        assertTrue(fragment instanceof IndexHomeWebFragment);
        assertTrue(fragment.isAdded());
        assertFalse(fragment.isHidden());
        assertSame(fragment, tabs.getCurrentFragment(false));
        homeController.destroy();

        // A new process: no sticky event left; the stored consent alone lets the start go on.
        EventBus.getDefault().removeAllStickyEvents();
        ActivityController<SplashActivity> second = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        Intent again = awaitStarted();
        assertEquals(HomeActivity.class.getName(), again.getComponent().getClassName());
        // getShownDialogs covers the whole test, so a count of one means the second start showed
        // no consent dialog.
        long agreementDialogs = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AgreementDialog).count();
        assertEquals(1, agreementDialogs);
        second.destroy();
    }

    @Test
    public void consentIsStoredOnlyByAgreeing() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        SplashActivity splash = controller.get();
        idle();
        // noTv declines consent.
        ShadowDialog.getLatestDialog().findViewById(R.id.noTv).performClick();
        idle();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertFalse(AgreementUtil.isAgreed());
        controller.destroy();

        // The login pages' variant: declining only closes it; agreeing ticks the box, replays the
        // click and stores the consent the splash reads.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        CheckBox box = new CheckBox(page);
        // The lambda needs an effectively final holder for the counter, so a one-element array is
        // used.
        int[] clicks = {0};
        Button login = new Button(page);
        login.setOnClickListener(v -> clicks[0]++);
        AgreementDialog.show(page, login, box);
        ShadowDialog.getLatestDialog().findViewById(R.id.noTv).performClick();
        // In this variant, declining leaves the host page running.
        assertFalse(page.isFinishing());
        assertFalse(AgreementUtil.isAgreed());
        AgreementDialog.show(page, login, box);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.yesTv).performClick();
        // Agreeing ticks the box and performs the login click exactly once.
        assertTrue(box.isChecked());
        assertEquals(1, clicks[0]);
        assertFalse(dialog.isShowing());
        assertTrue(AgreementUtil.isAgreed());
    }

    /**
     * Polls for up to ten seconds of wall-clock time, running due main-looper tasks every 20 ms.
     * getNextStartedActivity consumes the intent it returns, so consecutive calls see successive
     * starts.
     */
    private Intent awaitStarted() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        assertNotNull("nothing started", intent);
        return intent;
    }

    private static void idle() {
        // idle runs only tasks due at the current looper time; delayed ones stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
