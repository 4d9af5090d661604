/*
 * Checks the remote switches. A downloaded switch must turn push on at the next start. isOpen must
 * weigh default state, state, whitelist and the Android config's rules for channel, device,
 * version and muid bucket. An outdated switch file must fall back to the copy in preferences. The
 * debug editor must work together with the panel's local-switch mode. config builds one switch's
 * JSON for the crc app's Android platform. open writes that JSON and loads it with setSwitch
 * before reading isOpen. download repeats the startup fetch and waits until MainApplication holds
 * a new appSwitch.
 */
package com.zentafen.m.feature.swtich;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.widget.EditText;
import android.widget.Switch;

import com.calneno.common.util.MuidUtil;
import com.calneno.push.PushManager;
import com.zentafen.m.R;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.feature.launch.LaunchFlow;
import com.zentafen.m.feature.test.FunTestActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** Remote switches: downloaded rules that the app evaluates, and the local editor. */
@RunWith(RobolectricTestRunner.class)
public class AppSwitchTest {
    /**
     * This is a rule body that is expected to match the running test. The misses below each break
     * one part of it.
     */
    private static final String ALL = "\"sysVersions\":[{\"start\":\"21\",\"end\":\"xxx\"}],"
            + "\"appVersions\":[{\"start\":\"1.0\",\"end\":\"xxx\"}],\"channels\":[\"official\"],\"deviceType\":[\"all\"]";
    private LaunchFlow flow;

    @After
    public void tearDown() {
        flow.close();
    }

    @Test
    public void theDownloadedPushSwitchTurnsPushOn() throws Exception {
        flow = new LaunchFlow(true);
        // A switch state of 0 keeps push off, so after the first start no default client exists.
        flow.server.put("app_switch", config(AppSwitch.SWITCH_ID_JPUSH, 0, 0, "", ALL));
        download();
        flow.startToHome();
        assertNull(PushManager.getDefaultClient());

        // The switch is turned on for this app's channel; the next start downloads it and registers.
        flow.server.put("app_switch", config(AppSwitch.SWITCH_ID_JPUSH, 0, 1, "", ALL));
        // The app then starts again as a new process, so the switch loaded by the earlier start
        // does not carry over.
        flow.newProcess();
        download();
        flow.startToHome();
        String token = PushManager.getDefaultClient().getToken(flow.app);
        assertTrue(token.startsWith("jpush_"));
        LaunchFlow.waitFor("no device report", () -> flow.server.get("push_devices").contains(token));
        assertTrue(flow.server.get("push_devices").contains("\"muid\":\"" + MuidUtil.getMuid() + "\""));
    }

    @Test
    public void aSwitchHoldsForDevicesItsRulesAllMatch() throws Exception {
        flow = new LaunchFlow(true);
        String id = "20990101001";
        // An id missing from the loaded config reads as open by the one-argument overload, and as
        // the given default by the two-argument one.
        assertTrue(AppSwitch.isOpen(id));
        assertFalse(AppSwitch.isOpen(id, false));
        // The cases fit a rule where switchState applies when the device is whitelisted or the
        // rules match, and switchDefState applies otherwise. A rule miss with default 1 is open.
        // The whitelisted muid is open despite the none channel. A matching rule with state 0 is
        // closed, even with default 1.
        assertTrue(open(id, 1, 1, "", "\"channels\":[\"none\"]"));
        assertTrue(open(id, 0, 1, "\"" + MuidUtil.getMuid() + "\"", "\"channels\":[\"none\"]"));
        assertTrue(open(id, 0, 1, "", ALL));
        assertFalse(open(id, 1, 0, "", ALL.replace("official", "all")));
        // The device type is matched against Build.MODEL in upper case.
        assertTrue(open(id, 0, 1, "", ALL.replace("\"all\"", "\"" + Build.MODEL.toUpperCase() + "\"")));
        // Each entry changes one condition so that it misses. In order: another channel, another
        // model, an app start of 1.1, an app end of 0.9, an SDK start one above the running SDK,
        // and no channels key at all.
        String[] misses = {
                ALL.replace("\"official\"", "\"huawei\""),
                ALL.replace("\"all\"", "\"no-such-phone\""),
                ALL.replace("\"start\":\"1.0\"", "\"start\":\"1.1\""),
                ALL.replace("\"end\":\"xxx\"}],\"channels", "\"end\":\"0.9\"}],\"channels"),
                ALL.replace("\"start\":\"21\"", "\"start\":\"" + (Build.VERSION.SDK_INT + 1) + "\""),
                ALL.replace(",\"channels\":[\"official\"]", ""),
        };
        for (String rule : misses) {
            assertFalse(rule, open(id, 0, 1, "", rule));
        }
        // An app end of 1 still matches, unlike the 0.9 end in the misses.
        assertTrue(open(id, 0, 1, "", ALL.replace("\"end\":\"xxx\"}],\"channels", "\"end\":\"1\"}],\"channels")));
        // Devices are spread over 100 buckets by muid; a range holds its start, not its end.
        int bucket = Math.abs(MuidUtil.getMuid().hashCode()) % 100;
        // With a bucket of 42, for example, the range from 42 to 43 holds the device, while the
        // range from 0 to 42 does not, because its end is excluded.
        assertTrue(open(id, 0, 1, "", ALL + ",\"muidModRange\":{\"start\":\"" + bucket + "\",\"end\":\"" + (bucket + 1) + "\"}"));
        assertFalse(open(id, 0, 1, "", ALL + ",\"muidModRange\":{\"start\":\"0\",\"end\":\"" + bucket + "\"}"));

        // A switch file older than the app's own falls back to the copy in the preferences.
        assertTrue(AppSwitch.writeSwitchConfig(config(id, 1, 1, "", ALL)));
        File file = AppSwitch.getSwitchConfigFile(flow.app);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(config(id, 0, 0, "", ALL).getBytes(StandardCharsets.UTF_8));
        }
        // The preference copy has state 1 and the overwritten file has state 0. The expected open
        // result therefore shows that the backdated file was passed over.
        assertTrue(file.setLastModified(1500000000000L));
        AppSwitch.setSwitch(file, true);
        assertTrue(AppSwitch.isOpen(id, false));
    }

    @Test
    public void localSwitchModeSavesTheEditedSwitchesAndDownloadsNone() throws Exception {
        flow = new LaunchFlow(true);
        flow.server.put("app_switch", config(AppSwitch.SWITCH_ID_JPUSH, 0, 1, "", ALL));
        download();
        FunTestActivity panel = flow.start(FunTestActivity.class, FunTestActivity.newIntent(flow.app));
        panel.findViewById(R.id.switchLayout).performClick();
        EditAppSwitchActivity editor = flow.start(EditAppSwitchActivity.class, flow.awaitStarted(EditAppSwitchActivity.class));
        EditText json = editor.findViewById(R.id.jsonEt);
        // The editor shows the downloaded config formatted with a space after each colon, which is
        // why the text replaced below includes that space.
        assertTrue(json.getText().toString().contains("\"switchState\": 1"));
        json.setText(json.getText().toString().replace("\"switchState\": 1", "\"switchState\": 0"));
        // While local mode is off, saving keeps the editor open, and the switch in effect is still
        // the downloaded one.
        editor.findViewById(R.id.saveTv).performClick();
        assertFalse(editor.isFinishing());
        assertTrue(AppSwitch.isOpen(AppSwitch.SWITCH_ID_JPUSH));

        ((Switch) panel.findViewById(R.id.appSwitch)).setChecked(true);
        // With the panel's appSwitch checked, saving closes the editor.
        editor.findViewById(R.id.saveTv).performClick();
        assertTrue(editor.isFinishing());
        // If the count stays the same across update, then local mode made update send no request.
        int requests = flow.server.requests().size();
        AppSwitch.setSwitch(AppSwitch.getSwitchConfigFile(flow.app), false);
        AppSwitch.update();
        LaunchFlow.settle(300);
        assertEquals(requests, flow.server.requests().size());
        assertTrue(AppSwitch.isOpen(AppSwitch.SWITCH_ID_JPUSH));
        // Loading the file again picks up the edited state of 0, so push now reads as closed.
        AppSwitch.setSwitch(AppSwitch.getSwitchConfigFile(flow.app), true);
        assertFalse(AppSwitch.isOpen(AppSwitch.SWITCH_ID_JPUSH));
    }

    /** What MainApplication.onCreate does, now that the app talks to the stand-in. */
    private void download() throws InterruptedException {
        AppSwitch.setSwitch(AppSwitch.getSwitchConfigFile(flow.app), false);
        // The previous appSwitch is kept so the wait can tell when update has replaced it. Waiting
        // only for a non-null value would pass at once on a second download.
        Object before = MainApplication.getInstance().appSwitch;
        AppSwitch.update();
        LaunchFlow.waitFor("no switches", () -> MainApplication.getInstance().appSwitch != before
                && MainApplication.getInstance().appSwitch != null);
    }

    private boolean open(String id, int defaultState, int state, String whitelist, String rule) {
        // The assertion fails the test if the config cannot be written. setSwitch then loads the
        // file just written before isOpen is read.
        assertTrue(AppSwitch.writeSwitchConfig(config(id, defaultState, state, whitelist, rule)));
        AppSwitch.setSwitch(AppSwitch.getSwitchConfigFile(flow.app), true);
        return AppSwitch.isOpen(id);
    }

    private static String config(String id, int defaultState, int state, String whitelist, String rule) {
        // The whitelist is spliced in as raw array text. The rule becomes the body of the only
        // Android config object, so a rule of "channels":["none"] yields configs
        // [{"channels":["none"]}].
        return "{\"switchs\":{\"" + id + "\":{\"switchId\":\"" + id + "\",\"switchDefState\":" + defaultState
                + ",\"switchState\":" + state + ",\"whitelist\":[" + whitelist + "],\"apps\":{\"crc\":{\"platforms\":"
                + "{\"Android\":{\"configs\":[{" + rule + "}]}}}}}}}";
    }
}
