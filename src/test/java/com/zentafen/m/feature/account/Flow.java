/*
 * Drives end-to-end account tests. The constructor starts a local BackendServer and points
 * NetworkConfig at its base URL, and every activity opened through open is kept so that close or
 * destroyFinished can tear them down newest first. Started intents are read off the Robolectric
 * application shadow and matched by class name. Waits poll their condition while idling the main
 * looper, because the server answers on its own threads. Helpers type into and tap views by id,
 * while code and requests read back what the server recorded; each Flow is closed after its test.
 */
package com.zentafen.m.feature.account;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zentafen.app.util.AppConfig;
import com.zentafen.m.R;
import com.zentafen.m.network.NetworkConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.BackendServer;

/** The account tests' run: the backend stand-in, the activities a flow starts, waits and taps. */
public final class Flow {
    /**
     * Tests read it directly for its stored collections and its base URL.
     */
    public final BackendServer server;
    /**
     * Controllers kept in opening order; entries are never removed, so destroy skips those already
     * destroyed.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    public Flow() throws IOException {
        server = BackendServer.start(0);
        // The custom environment and its host are set before any activity opens, so the first
        // requests already go to the local server.
        NetworkConfig.setEnv(NetworkConfig.ENV_CUSTOM);
        NetworkConfig.setCustomHost(server.getBaseUrl());
        // A fresh install: no dialing codes fetched yet.
        AppConfig.savePhoneCodeInfo(null, false);
    }

    public void close() {
        // Every activity is torn down before the server stops.
        destroy(true);
        server.stop();
    }

    /** Destroys the finished activities, top first, as the system does after finish(). */
    public void destroyFinished() {
        destroy(false);
    }

    private void destroy(boolean all) {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            Activity a = controllers.get(i).get();
            // all tears down every live activity; otherwise only those that called finish() are
            // torn down. pause().stop().destroy() runs the steps the system takes after the
            // resumed state that setup() reached.
            if ((all || a.isFinishing()) && !a.isDestroyed()) {
                controllers.get(i).pause().stop().destroy();
            }
        }
        // Runs callbacks posted during teardown before the caller continues.
        idle();
    }

    public <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // returned activity is on screen.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    /** Opens the activity of the next started intent for type (others started meanwhile are skipped). */
    public <T extends Activity> T next(Class<T> type) {
        // Idling first lets pending clicks finish starting their intents before the queue is read.
        idle();
        // nextIntent consumes every started intent up to the match, so intents started before it
        // for other classes are lost to later calls.
        Intent intent = nextIntent(type);
        assertNotNull("no " + type.getSimpleName() + " started", intent);
        return open(type, intent);
    }

    /** Waits for type to be started (an answer of the stand-in starts it), then opens it. */
    public <T extends Activity> T awaitNext(Class<T> type) {
        // A one-element array lets the lambda keep the intent it found, because captured locals
        // must be effectively final.
        Intent[] found = new Intent[1];
        await(type.getSimpleName(), () -> (found[0] = nextIntent(type)) != null);
        return open(type, found[0]);
    }

    public static Intent nextIntent(Class<?> type) {
        Intent intent;
        // getNextStartedActivity removes the intent it returns, so each call moves down the queue;
        // once the queue is empty it returns null, including when only other classes were started.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Intents without a component never match.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until condition holds (the stand-in answers on its own threads). */
    public static void await(String what, BooleanSupplier condition) {
        // The deadline is 10 seconds of wall time, and each nap sleeps at least 20 ms, so the
        // condition is tried at most about 500 times.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop on timeout.
                fail("timed out waiting for " + what);
            }
            nap();
        }
    }

    /** Runs the main looper while the stand-in may still answer: for things that must not happen. */
    public static void settle() {
        // 15 naps of at least 20 ms each give the server roughly 300 ms or more to answer before
        // the caller checks that something did not happen, such as a request being counted.
        for (int i = 0; i < 15; i++) {
            nap();
        }
    }

    private static void nap() {
        // The first idle runs work already queued; the second runs replies posted during the
        // sleep.
        idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure instead of letting the wait go on.
            throw new AssertionError(e);
        }
        idle();
    }

    /**
     * setText fires the field's text watchers as typing would; the idle then runs any work they
     * post.
     */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        idle();
    }

    public static void tap(Activity activity, int id) {
        // performClick calls the click listener directly, without touch events; a missing id makes
        // findViewById return null and this throws.
        activity.findViewById(id).performClick();
        idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Types a code into the CaptchaLayout's boxes, one character each. */
    public static void typeCode(ViewGroup boxes, String code) {
        // Each box takes focus before its text is set, as when a user moves through the boxes; a
        // code longer than the number of boxes gets null from getChildAt and throws.
        for (int i = 0; i < code.length(); i++) {
            boxes.getChildAt(i).requestFocus();
            ((TextView) boxes.getChildAt(i)).setText(String.valueOf(code.charAt(i)));
        }
        idle();
    }

    /** The code the stand-in last sent to account for type (what the SMS or e-mail carried). */
    public String code(String account, String type) {
        String code = null;
        // All recorded captchas are scanned and the last match is kept, so a resent code wins. For
        // example, two entries for '86-13800138000' with type '40' yield the second entry's code.
        for (JsonElement e : JsonParser.parseString(server.get("captchas")).getAsJsonArray()) {
            if (account.equals(e.getAsJsonObject().get("account").getAsString())
                    && type.equals(e.getAsJsonObject().get("type").getAsString())) {
                code = e.getAsJsonObject().get("code").getAsString();
            }
        }
        assertNotNull("no code sent to " + account, code);
        return code;
    }

    /** Waits until a sign-in page has its dialing code (fetched from the stand-in on a first start). */
    public static void awaitPhoneCodes(BaseLoginActivity page) {
        // On a fresh install, which the constructor arranges, phoneCode stays null until the
        // page's request to the server is answered.
        await("dialing codes", () -> page.phoneCode != null);
    }

    /** Signs in on the password page, as a user does, and lets the sign-in pages close. */
    public void signIn(String account, String password) {
        // A new password page is opened each time, so pages already open are left alone.
        AccountLoginActivity page = open(AccountLoginActivity.class, AccountLoginActivity.createIntent(RuntimeEnvironment.getApplication()));
        type(page, R.id.et_p_m, account);
        type(page, R.id.et_password, password);
        tap(page, R.id.btn_confirm);
        // The page finishing marks success; destroyFinished then tears down every page that
        // finished along with it.
        await("sign-in", page::isFinishing);
        destroyFinished();
    }

    /** How many requests the stand-in received for path. */
    public int requests(String path) {
        int n = 0;
        for (String r : server.requests()) {
            // Each recorded line is split on spaces, and its second token, minus any query, is
            // compared with path; a line such as 'POST /user/login/account?x=1 ...' counts for
            // '/user/login/account'.
            if (r.split(" ")[1].split("\\?")[0].equals(path)) {
                n++;
            }
        }
        return n;
    }

    /** A registered user: userid, phone ("86-number"), e-mail, password, nickname. */
    public void user(String userid, String phone, String email, String password, String nickname) {
        // The JSON is built by string concatenation, so the values must not contain quotes or
        // backslashes.
        server.add("users", "{\"userid\":\"" + userid + "\",\"phone\":\"" + phone + "\",\"email\":\"" + email
                + "\",\"password\":\"" + password + "\",\"nickname\":\"" + nickname + "\"}");
    }
}
