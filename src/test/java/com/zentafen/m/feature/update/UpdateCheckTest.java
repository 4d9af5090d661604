/*
 * Checks the update offer against rows placed in the backend's app_versions table. The first test
 * starts to home several times. An optional offer (rule 1) shows once and stays closed after the
 * close button. A forced one (rule 2) stays open after the update tap, opens the download link and
 * returns on the next start. The second test calls UpdateManager.checkUpdate through the check
 * helper, which records the callback events plus "dialog". It shows which channel and rule values
 * get an offer, how a shown offer is remembered, and what a 502 answer reports.
 */
package com.zentafen.m.feature.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.zentafen.m.R;
import com.zentafen.m.feature.home.HomeActivity;
import com.zentafen.m.feature.launch.LaunchFlow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.BackendServer;

/** The update check the home screen makes on each start (POST /app/checkUpdate, signed). */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private LaunchFlow flow;

    @After
    public void tearDown() {
        flow.close();
    }

    @Test
    public void optionalUpdateIsOfferedOnceAndForcedUpdateOnEveryStart() throws Exception {
        flow = new LaunchFlow(true);
        // add puts one row into app_versions before the first start; with rule 1 the offer is
        // closable.
        flow.server.add("app_versions", version("android", "official", "9.9.0", 1));
        flow.startToHome();
        // Passing null accepts any showing UpdateDialog, since no earlier one exists.
        UpdateDialog dialog = awaitDialog(null);
        // The version is shown with a V prefix, and the row's app_remark ("notes 9.9.0") becomes
        // the message.
        assertEquals("V9.9.0", ((TextView) dialog.findViewById(R.id.versionTv)).getText().toString());
        assertEquals("notes 9.9.0", ((TextView) dialog.findViewById(R.id.messageTv)).getText().toString());
        assertTrue(flow.server.requests().stream().anyMatch(r -> r.startsWith("POST /app/checkUpdate")));
        // Closing must dismiss the optional dialog.
        dialog.findViewById(R.id.closeIv).performClick();
        assertFalse(dialog.isShowing());

        flow.startToHome();
        LaunchFlow.settle(300);
        // With the same row still present, a second start puts up no new dialog. After 300 ms the
        // latest dialog is still the closed one.
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // A second, newer row with rule 2 is added; the check is expected to offer 10.0.0 and not
        // 9.9.0.
        flow.server.add("app_versions", version("android", "official", "10.0.0", 2));
        flow.startToHome();
        UpdateDialog forced = awaitDialog(dialog);
        // On a forced dialog, update leaves the dialog showing and starts an ACTION_VIEW for the
        // row's app_link.
        forced.findViewById(R.id.updateTv).performClick();
        assertTrue(forced.isShowing());
        Intent download = shadowOf(flow.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://m.example/app-10.0.0.apk", download.getDataString());
        // The next start must bring up another dialog object, so the forced offer is never
        // remembered as already shown.
        flow.startToHome();
        awaitDialog(forced);
    }

    @Test
    public void offersFollowThePlatformChannelAndRuleAndAreRememberedPerInstalledVersion() throws Exception {
        flow = new LaunchFlow(true);
        HomeActivity home = flow.startToHome();
        // With rule 3, 9.2.0 brings no dialog: the callback hears only start and finished.
        flow.server.add("app_versions", version("android", "official", "9.2.0", 3));
        assertEquals(Arrays.asList("start", "finished"), check(home));

        // put replaces the whole table with one row. Its channel is written "OFFICIAL" and still
        // produces a dialog.
        flow.server.put("app_versions", "[" + version("android", "OFFICIAL", "9.3.0", 1) + "]");
        assertEquals(Arrays.asList("start", "dialog"), check(home));
        // Repeating the same optional offer now ends in finished with no dialog.
        assertEquals(Arrays.asList("start", "finished"), check(home));
        // After the app itself is upgraded, the same offer is made again.
        PackageInfo info = flow.app.getPackageManager().getPackageInfo(flow.app.getPackageName(), 0);
        // Setting the installed versionName to "1.1" and reinstalling it makes the earlier 9.3.0
        // offer show again.
        info.versionName = "1.1";
        shadowOf(flow.app.getPackageManager()).installPackage(info);
        assertEquals(Arrays.asList("start", "dialog"), check(home));
        // A forced offer forgets the optional one shown before.
        flow.server.put("app_versions", "[" + version("android", "official", "9.4.0", 2) + "]");
        assertEquals(Arrays.asList("start", "dialog"), check(home));
        // 9.3.0 was already shown for installed version 1.1, yet after the forced 9.4.0 it is
        // offered once more.
        flow.server.put("app_versions", "[" + version("android", "official", "9.3.0", 1) + "]");
        assertEquals(Arrays.asList("start", "dialog"), check(home));

        // Every checkUpdate now gets a 502 with an empty body. The callback must hear start,
        // failed, finished in that order, and no dialog may appear.
        flow.server.route("/app/checkUpdate", request -> new BackendServer.Answer(502, "text/plain", new byte[0]));
        assertEquals(Arrays.asList("start", "failed", "finished"), check(home));
    }

    /** One check: what the callback heard, and "dialog" when it put up an update dialog. */
    private static List<String> check(HomeActivity home) throws Exception {
        // Identity of the latest dialog before the check, so that a dialog this check creates can
        // be told apart.
        Object before = ShadowDialog.getLatestDialog();
        List<String> heard = new ArrayList<>();
        // A fresh UpdateManager per call, so what a later check remembers of an earlier one must
        // outlast the instance.
        new UpdateManager(home).checkUpdate(new UpdateManager.UpdateCallback() {
            public void onCheckStart() { heard.add("start"); }
            public void onCheckFailed() { heard.add("failed"); }
            public void onCheckFinished() { heard.add("finished"); }
        });
        // Stops on finished or on a new dialog; a check that shows a dialog is expected never to
        // report finished.
        LaunchFlow.waitFor("no answer", () -> heard.contains("finished") || ShadowDialog.getLatestDialog() != before);
        LaunchFlow.settle(100);
        // Only a new dialog that is still showing counts as "dialog".
        if (ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()) {
            heard.add("dialog");
        }
        return heard;
    }

    private UpdateDialog awaitDialog(Object before) throws InterruptedException {
        // The dialog must be an UpdateDialog, must not be the before object, and must be showing.
        LaunchFlow.waitFor("no update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateDialog
                && ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return (UpdateDialog) ShadowDialog.getLatestDialog();
    }

    private static String version(String platform, String channel, String version, int rule) {
        return "{\"sys_type\":\"" + platform + "\",\"app_channel\":\"" + channel + "\",\"app_version\":\"" + version
                + "\",\"app_remark\":\"notes " + version + "\",\"app_link\":\"https://m.example/app-" + version
                + ".apk\",\"rule\":" + rule + "}";
    }
}
