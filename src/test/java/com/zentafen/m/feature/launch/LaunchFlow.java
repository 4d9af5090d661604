/*
 * Drives the app through a full launch. The constructor resets the app's singletons and points the
 * network config at a new backend server. startToHome follows the splash to HomeActivity, and
 * started screens' controllers are kept so the flow can background, foreground or destroy them.
 * waitFor and settle poll the main looper while the server answers on other threads; close must
 * run after each test.
 */
package com.zentafen.m.feature.launch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calneno.common.util.SpUtil;
import com.calneno.common.util.TimeUtil;
import com.calneno.push.PushManager;
import com.zentafen.m.common.AgreementUtil;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.feature.home.HomeActivity;
import com.zentafen.m.feature.home.tab.BottomTabManager;
import com.zentafen.m.feature.push.MixPushManager;
import com.zentafen.m.network.NetworkConfig;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.BackendServer;

/**
 * The program's start for the launch-extras tests: the backend stand-in, the launcher intent
 * followed to the home screen, and the state a new process starts with (the app's singletons
 * outlive a Robolectric test, so they are put back as a fresh process has them).
 */
public final class LaunchFlow {
    public final BackendServer server;
    public final Application app;
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    /** Consent given on an earlier start; with guideSeen, the intro guide seen too. */
    public LaunchFlow(boolean guideSeen) throws IOException {
        // Reset before anything reads them, so values left by an earlier test never meet the new
        // server.
        resetSingletons();
        server = BackendServer.start(0);
        NetworkConfig.setEnv(NetworkConfig.ENV_CUSTOM);
        NetworkConfig.setCustomHost(server.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
        SpUtil.putBoolean("key_agreement_check", true);
        if (guideSeen) {
            // The largest int, so no guide version is above the one stored as seen.
            SpUtil.putInt(GuideView.GUIDE_VERSION_KEY, Integer.MAX_VALUE);
        }
    }

    /**
     * Taps the launcher icon and follows the splash screen to the home screen it starts; the
     * screens of an earlier start are gone first, as when the user left the app.
     */
    public HomeActivity startToHome() throws InterruptedException {
        destroyAll();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The splash is not added to controllers, so it is ended here and never touched by
        // background, foreground or destroyAll.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        Intent home = awaitStarted(HomeActivity.class);
        // As Android does: the splash screen stops only once the home screen is up.
        splash.pause();
        HomeActivity activity = start(HomeActivity.class, home);
        splash.stop().destroy();
        // Lets the home screen's first requests and posted work run for 300 ms.
        settle(300);
        return activity;
    }

    /** Creates, starts and resumes the activity an intent names. */
    public <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** The next activity started of the given type (others started before it are skipped). */
    public Intent awaitStarted(Class<? extends Activity> type) throws InterruptedException {
        // A one-element array carries the intent out of the lambda.
        Intent[] found = new Intent[1];
        waitFor("no " + type.getSimpleName() + " started", () -> {
            Intent next;
            // Takes started intents off the queue one by one, so those of other types are gone for
            // good.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Runs the main looper until the condition holds (the stand-in answers on its own threads). */
    public static void waitFor(String message, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Checked before each wait, so a true condition returns at once; after 10 s the assertion
        // fails with message.
        while (!condition.getAsBoolean()) {
            assertTrue(message, System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // do-while, so even settle(0) idles and sleeps once; the last idle runs work posted during
        // the final sleep.
        do {
            idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        idle();
    }

    /** The first WebView in a view tree, or null. */
    public static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // Only view groups are searched, children depth-first in order, returning the first
        // WebView met.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView web = findWebView(((ViewGroup) view).getChildAt(i));
            if (web != null) {
                return web;
            }
        }
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void close() {
        destroyAll();
        server.stop();
        // Reset after stopping, so the next test starts as a fresh process even without a
        // LaunchFlow.
        resetSingletons();
    }

    /** The app's process ends and starts again: its memory is gone, its files are kept. */
    public void newProcess() {
        destroyAll();
        resetSingletons();
        // appSwitch lives in the application object, which a new process also loses; the server
        // and stored files stay.
        MainApplication.getInstance().appSwitch = null;
    }

    /** The user leaves the app: every screen is stopped. */
    public void background() {
        for (ActivityController<? extends Activity> controller : controllers) {
            // Only screens built through start are moved; each is paused, then stopped.
            controller.pause().stop();
        }
    }

    /** The user comes back to the app's screens. */
    public void foreground() {
        for (ActivityController<? extends Activity> controller : controllers) {
            controller.restart().resume();
        }
    }

    private void destroyAll() {
        for (ActivityController<? extends Activity> controller : controllers) {
            // Screens the test already destroyed are skipped; every controller is dropped
            // afterwards.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        controllers.clear();
    }

    private static void resetSingletons() {
        // A new process: no subscribers or sticky events left by earlier tests.
        set(EventBus.class, "defaultInstance", null);
        BottomTabManager.getInstance().config = null;
        TimeUtil.syncTime(System.currentTimeMillis());
        LauncherAdvert advert = LauncherAdvert.getInstance();
        set(advert, "loader", new AdvertLoader(advert));
        for (String time : new String[]{"sessionStartTime", "fetchStartTime", "downloadFinishTime", "lastFetchTime", "lastShowTime"}) {
            set(advert, time, 0L);
        }
        set(AgreementUtil.class, "initialized", false);
        set(MixPushManager.getInstance(), "registered", false);
        for (String field : new String[]{"callback", "vendorClient", "defaultClient"}) {
            set(PushManager.class, field, null);
        }
    }

    /** Sets a field of an object, or a static field of a class. */
    private static void set(Object target, String name, Object value) {
        try {
            // A Class target means a static field, set with a null receiver; any other target has
            // the field set on itself.
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        // getDeclaredField looks only in that class, not its superclasses; setAccessible opens
        // private fields.
        Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
