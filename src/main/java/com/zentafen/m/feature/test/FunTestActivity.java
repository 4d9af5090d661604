/*
 * Builds a debug screen that shows build, channel, device id, push token and cookie values and
 * lets a tester change runtime settings. onCreate fills each row from its source and routes taps
 * to onClick, long presses to onLongClick (which copy values to the clipboard) and a triple tap on
 * the version row to onMultiClick. The log-level dialog writes the level through ErrorLogger and
 * refreshes logLevelTv. The host dialog checks the chosen row, then applyHostChange switches the
 * network environment, clears logs and the tab cache, logs the account out and reopens the main
 * screen. Each switch writes straight to its AppConfig flag.
 */
package com.zentafen.m.feature.test;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.zentafen.m.R;
import com.zentafen.m.feature.home.HomeIntents;
import com.zentafen.m.feature.home.tab.BottomTabManager;
import com.zentafen.m.feature.swtich.EditAppSwitchActivity;
import com.zentafen.m.model.Account;
import com.zentafen.m.network.NetworkConfig;
import com.zentafen.app.util.AppConfig;
import com.zentafen.app.util.ChannelUtil;
import com.zentafen.app.util.ErrorLogger;
import com.zentafen.app.util.UrlRouter;
import com.zentafen.m.view.dialog.MenuDialog;
import com.calneno.common.tool.ThreadUtils;
import com.calneno.common.util.AppContextHolder;
import com.app.common.util.BuildInfo;
import com.calneno.common.util.ClickHelper;
import com.calneno.common.util.ClipboardUtils;
import com.calneno.common.util.DensityUtils;
import com.calneno.common.util.InputUtil;
import com.calneno.common.util.MuidUtil;
import com.calneno.common.util.SystemPropUtil;
import com.calneno.common.util.TimeUtil;
import com.calneno.common.util.ToastUtil;
import com.calneno.common.util.statusbar.StatusBarUtils;
import com.calneno.order.photo.OrderPhotoUploadTestActivity;
import com.calneno.push.PushClient;
import com.calneno.push.PushManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.LOG;
import org.apache.cordova.util.CookieUtils;

/**
 * 功能测试页
 */
public class FunTestActivity extends AppCompatActivity implements View.OnClickListener, ClickHelper.ClickListener, View.OnLongClickListener {

    /**
     * Shows the current host; applyHostChange rewrites it after a switch, so onCreate must assign
     * it before the host dialog can be confirmed.
     */
    private TextView netHostTv;
    /**
     * Shows the active log level; onLogLevelSelected updates it when a different level is picked.
     */
    private TextView logLevelTv;

    /**
     * Holds "name token" for the vendor push client; onLongClick copies this displayed text, so
     * the copy includes the client name prefix.
     */
    private TextView pushTokenTv;
    /**
     * Holds only the default push client's token, with no name prefix.
     */
    private TextView pushTokenTv2;

    private void showLogLevelDialog() {
        MenuDialog logDialog = new MenuDialog(this, false);
        logDialog.setHeaderItem(new MenuDialog.MenuItem2("Change Log Level"
                , ContextCompat.getColor(AppContextHolder.getContext(), R.color.textColor_84)
                , 14, false));
        final List<String> logLevelList = new ArrayList<>();
        logLevelList.add("VERBOSE");
        logLevelList.add("DEBUG");
        logLevelList.add("INFO");
        logLevelList.add("WARN");
        logLevelList.add("ERROR");
        logDialog.setItemTitles(logLevelList);
        // Is -1 when the stored level is not one of the five names. The listener captures this
        // index, so tapping the row that was current when the dialog opened changes nothing.
        final int levelIndex = logLevelList.indexOf(ErrorLogger.getLogLevel());
        logDialog.setSelectedIndex(levelIndex);
        logDialog.setOnItemClickListener((dialog, view, index) ->
                onLogLevelSelected(levelIndex, logLevelList, dialog, view, index));
        logDialog.show();
    }

    private void showHostDialog() {

        MenuDialog hostDialog = new MenuDialog(this, false);
        // Tapping a row leaves the dialog open, so the edit box and confirm row stay usable; only
        // a valid confirm in onHostDialogAction dismisses it.
        hostDialog.setDismissOnSelect(false);
        hostDialog.setHeaderTitle("切换域名");
        final ArrayList<MenuDialog.MenuItem2> items = new ArrayList<>();
        final String[] hostList = NetworkConfig.hostList;
        // Row order is fixed: 0 first host, 1 second host, 2 custom edit box, 3 confirm.
        // presetHostIndex, the long-press loop and onHostDialogAction all rely on these indexes.
        items.add(new MenuDialog.MenuItem2(hostList[0], 0, 0, true));
        //2.切换第二个域名
        items.add(new MenuDialog.MenuItem2(hostList[1], 0, 0, true));
        //3.输入自定义域名
        final ColorStateList mTextColor = ContextCompat.getColorStateList(this, R.color.selector_color_menu_dialog);
        // The themed wrapper gives the edit box the same style as the menu rows.
        final EditText edtHostAddress = new EditText(new ContextThemeWrapper(this, R.style.ButtonMenu_Selector));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(50));
        // Layout margins are in pixels, so this leaves a one-pixel gap below the edit box.
        lp.bottomMargin = 1;
        edtHostAddress.setLayoutParams(lp);
        edtHostAddress.setPadding(DensityUtils.dp2px(30), 0, DensityUtils.dp2px(30), 0);
        edtHostAddress.setGravity(Gravity.CENTER);
        edtHostAddress.setHint("或输入自定义域名");
        edtHostAddress.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_01));
        edtHostAddress.setTextColor(mTextColor);
        // Prefills the box with the saved custom host, so an earlier entry can be edited.
        edtHostAddress.setText(NetworkConfig.getCustomHost());
        items.add(new MenuDialog.MenuItem2(edtHostAddress));

        MenuDialog.MenuItem2 confirmItem = new MenuDialog.MenuItem2(getString(R.string.btn_confirm), 0xFF3488EE, 16, true);
        // Confirm is marked not selectable; when it is tapped, onHostDialogAction reads
        // dialog.getSelectedIndex() to learn which host row is chosen.
        confirmItem.setSelectable(false);
        items.add(confirmItem);

        hostDialog.setItems(items);
        // The second-host flag is checked first, so if both flags are true, row 1 is preselected.
        // If neither is true, row 0 is.
        int presetHostIndex = NetworkConfig.isSecondHostSelected() ? 1 :
                (NetworkConfig.isCustomHostSelected() ? 2 : 0);
        hostDialog.setSelectedIndex(presetHostIndex);
        hostDialog.setOnItemClickListener((dialog, view, index) ->
                onHostDialogAction(edtHostAddress, dialog, view, index));
        hostDialog.show();
        // The edit box has a parent only once show() has laid out the rows. Making that container
        // focusable in touch mode gives focus somewhere to go when onHostDialogAction calls
        // clearFocus.
        final ViewParent parent = edtHostAddress.getParent();
        if (parent instanceof ViewGroup) {
            View parentView = (ViewGroup) parent;
            parentView.setFocusable(true);
            parentView.setFocusableInTouchMode(true);
        }
        // On gaining focus, onEditFocusChanged tags the box and performs a click, so a tap that
        // only focuses the field still reaches the dialog's row handling.
        edtHostAddress.setOnFocusChangeListener((view, focused) -> {
            onEditFocusChanged(view, focused);
        });

        //这里可以跳过编辑框
        for (int i = 0; i < items.size() - 2; i++) {
            MenuDialog.MenuItem2 menuItem2 = items.get(i);
            View itemView = menuItem2.getView(this);
            if (itemView instanceof TextView) {
                // Row 1 gets "m-test.example" and row 0 "m.example". The tag is stored under the
                // view's own id, which copyTagOnLongClick uses to read it back.
                String tag = i == 1 ? "m-test.example" : "m.example";
                itemView.setTag(itemView.getId(), tag);
                itemView.setOnLongClickListener(v -> {
                    copyTagOnLongClick(v);
                    return true;
                });
            }
        }
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, FunTestActivity.class);
    }

    private void onLogLevelSelected(int levelIndex, List<String> logLevelList, MenuDialog dialog, View view, int index) {
        // Compares against the level captured when the dialog opened, not a fresh read, and acts
        // only on a different row.
        if (levelIndex != index) {
            String logLevel = logLevelList.get(index);
            ErrorLogger.setLogLevel(logLevel);
            logLevelTv.setText(logLevel);
            // Each change is written to the local log and also sent through logRemote.
            ErrorLogger.logInfo("Change Log Level to " + logLevel);
            ErrorLogger.logRemote("Change Log Level to " + logLevel);
        }
    }

    /**
     * Puts the cursor before the first dot, so the leading label can be edited: for "api.host.com"
     * the dot is at 3, and the cursor lands right after "api". With no dot (-1) or a leading dot
     * (0) the selection is left as it is.
     */
    private static void placeCursorAtDot(EditText edtHostAddress) {
        String editText = edtHostAddress.getText().toString();
        int com = editText.indexOf('.');
        if (com > 0) {
            edtHostAddress.setSelection(com);
        }
    }

    private void onHostDialogAction(EditText edtHostAddress, MenuDialog dialog, View view, int which) {
        // Picking a preset host hides the keyboard and takes focus off the custom field.
        if (which == 0 || which == 1) {
            //隐藏软键盘
            InputUtil.hideSoftInput(dialog.getContext(), edtHostAddress);
            //清除焦点
            edtHostAddress.clearFocus();
        } else if (which == 2) {
            //刚获得焦点时定位光标
            if (edtHostAddress.getTag(edtHostAddress.getId()) != null) {
                // The tag set by onEditFocusChanged means the field has just gained focus.
                // Clearing it means the cursor is repositioned once per focus gain, not on every
                // tap.
                edtHostAddress.setTag(edtHostAddress.getId(), null);
                CharSequence charSequence = edtHostAddress.getText();
                if (charSequence != null && charSequence.length() > 0) {
                    // Posting delays the selection until the current click handling has finished.
                    edtHostAddress.post(() -> {
                        //定位光标至第一个.前
                        placeCursorAtDot(edtHostAddress);
                    });
                }
            }
        } else if (which == 3) {
            //确认按钮
            String host = null;
            // The chosen host row is read only at confirm time, so the last row tapped wins.
            int selectedIndex = dialog.getSelectedIndex();
            //自定义域名
            if (selectedIndex == 2) {
                // Only the custom row reads the text; for rows 0 and 1, host stays null.
                host = edtHostAddress.getText().toString().trim();
                if (TextUtils.isEmpty(host)) {
                    ToastUtil.show("自定义域名不能为空，请输入后重试");
                    return;
                } else if (!host.matches("^[a-zA-Z0-9]+([-_][a-zA-Z0-9]+)*(\\.[a-zA-Z0-9]+([-_][a-zA-Z0-9]+)*){1,5}$")) {
                    ToastUtil.show("非法的自定义域名，请检查后重试");
                    return;
                }
            }
            // Dismisses before applyHostChange, which may start the main screen.
            dialog.dismiss();
            applyHostChange(selectedIndex, host);
        }
    }

    /**
     * Only gaining focus acts; the stored true is the marker that onHostDialogAction checks and
     * clears.
     */
    private static void onEditFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            view.setTag(view.getId(), hasFocus);
            view.performClick();
        }
    }

    /**
     * Expects the tag under the view's id to be text, as showHostDialog stores a String there.
     */
    private static boolean copyTagOnLongClick(View view) {
        final CharSequence tag = (CharSequence) view.getTag(view.getId());
        ClipboardUtils.copy(tag, "已复制");
        return true;
    }

    /**
     * Runs 800 ms after onCreate to hide the space view again.
     */
    private static void hideView(View view) {
        view.setVisibility(View.GONE);
        LOG.d("测试onClick", "View.GONE");
    }

    /**
     * Shows a toast for the new state, then saves the flag either way.
     */
    private static void onReplaceHostToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            ToastUtil.show("启用域名替换");
        } else {
            ToastUtil.show("禁用域名替换");
        }
        AppConfig.setReplaceHostEnabled(isChecked);
    }

    private static void onEditModeToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            ToastUtil.show("启用编辑模式");
        } else {
            ToastUtil.show("禁用编辑模式");
        }
        AppConfig.setEditModeEnabled(isChecked);
    }

    private void onWebCacheToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            ToastUtil.show("启用Web页缓存");
        } else {
            ToastUtil.show("禁用Web页缓存");
        }
        // Unlike the other two flags, this one is saved with the activity as context.
        AppConfig.setWebCacheEnabled(this, isChecked);
    }

    /**
     * Reads the system property; an empty value produces no output. Reached by a triple tap on the
     * version row.
     */
    private static void logCpuAbi() {
        final String cpuAbi = SystemPropUtil.getProp("ro.product.cpu.abi");
        if (TextUtils.isEmpty(cpuAbi)) {
            return;
        }
        ToastUtil.logDebug("cpu-abi: " + cpuAbi);
    }

    /**
     * The selected row index is also used as an index into envNames. A change applies when the
     * current environment differs from the chosen one, or when a custom environment is already
     * active and a non-empty new host differs from the saved one. For example, with custom "a.b"
     * saved, confirming custom "c.d" applies; confirming "a.b" again does nothing.
     */
    private void applyHostChange(int defaultHostIndex, String host) {
        String currentEnv = NetworkConfig.getCurrentEnv();
        final String[] envNames = NetworkConfig.envNames;
        if (!currentEnv.equalsIgnoreCase(envNames[defaultHostIndex]) ||
                (!TextUtils.isEmpty(host) && NetworkConfig.isCustomEnv(currentEnv) && !TextUtils.equals(NetworkConfig.getCustomHost(), host))) {
            NetworkConfig.setEnv(envNames[defaultHostIndex]);
            // Only the custom row supplies a host; picking a preset row leaves the saved custom
            // host untouched.
            if (!TextUtils.isEmpty(host)) {
                NetworkConfig.setCustomHost(host);
            }
            final String currentHost = NetworkConfig.getCurrentHost();
            netHostTv.setText(currentHost);
            ToastUtil.show("域名环境已更改为:" + currentHost);
            // After the switch, old logs and cached tabs are cleared, the account is logged out
            // and the main screen is started.
            ErrorLogger.clearLogs();
            BottomTabManager.clearCache();
            Account.logout(this, false, false);
            startActivity(HomeIntents.createMainIntent(this));
        }
    }

    @Override
    public void onMultiClick(View v, int clickCount) {
        // Acts only on the third tap of the version row within the multi-click window.
        if (v.getId() == R.id.versionCodeLayout && clickCount == 3) {
            ThreadUtils.runOnUiThread(FunTestActivity::logCpuAbi);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.muidLayout:
                // The hash can be negative, so the absolute value is taken before % 100; for
                // example -1234 gives 1234 % 100 = 34.
                final int hashCode = MuidUtil.getMuid().hashCode();
                ToastUtil.logDebug("hashCode % 100 : " + hashCode + " % 100 = " + Math.abs(hashCode) % 100);
                break;
            case R.id.space:
                LOG.d("测试onClick", String.valueOf(TimeUtil.currentTimeMillis()));
                break;
            case R.id.switchNetHostLayout:
                showHostDialog();
                break;
            case R.id.pluginTestLayout:
                // Builds an https URL on the current host; the millisecond arg makes each opened
                // URL different.
                UrlRouter.openUrlFlagged(this, new Uri.Builder()
                        .scheme("https")
                        .authority(NetworkConfig.getCurrentHost())
                        .path("/_jinxing/plugintest.html")
                        .appendQueryParameter("arg", String.valueOf(TimeUtil.currentTimeMillis()))
                        .build()
                        .toString(), false);
                break;
            case R.id.switchLogLevelLayout:
                showLogLevelDialog();
                break;
            case R.id.switchLayout:
                startActivity(EditAppSwitchActivity.createIntent(this));
                break;
            case R.id.orderPhotoUploadTestLayout:
                OrderPhotoUploadTestActivity.start(this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fun_test);
        // When light status-bar mode can be set, the bar is plain white with 0 as the third
        // argument; otherwise 70 is passed instead.
        if (StatusBarUtils.setStatusBarLightMode(this, true)) {
            StatusBarUtils.setStatusBarColor(this, Color.WHITE, 0);
        } else {
            StatusBarUtils.setStatusBarColor(this, Color.WHITE, 70);
        }
        final View spaceView = findViewById(R.id.space);
        spaceView.setVisibility(View.VISIBLE);
        spaceView.setOnClickListener(this);
        // The space view is visible and tappable for 800 ms, then hideView removes it.
        spaceView.postDelayed(() -> hideView(spaceView), 800);

        findViewById(R.id.iv_back).setOnClickListener(this);

        final Switch replaceHostSwitch = findViewById(R.id.replaceHostSwitch);
        // Each switch is set from its stored flag before its listener is attached, so setting it
        // here does not fire the toggle handler or its toast.
        replaceHostSwitch.setChecked(AppConfig.isReplaceHostEnabled());
        replaceHostSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onReplaceHostToggled(buttonView, isChecked));

        findViewById(R.id.switchNetHostLayout).setOnClickListener(this);
        netHostTv = findViewById(R.id.switchNetHostTv);
        netHostTv.setText(NetworkConfig.getCurrentHost());
        findViewById(R.id.pluginTestLayout).setOnClickListener(this);

        findViewById(R.id.switchLogLevelLayout).setOnClickListener(this);
        logLevelTv = findViewById(R.id.switchLogLevelTv);
        logLevelTv.setText(ErrorLogger.getLogLevel());

        findViewById(R.id.switchLayout).setOnClickListener(this);
        findViewById(R.id.orderPhotoUploadTestLayout).setOnClickListener(this);

        final Switch appSwitch = findViewById(R.id.appSwitch);
        appSwitch.setChecked(AppConfig.isEditModeEnabled());
        appSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onEditModeToggled(buttonView, isChecked));

        final Switch webCacheSwitch = findViewById(R.id.webCacheSwitch);
        webCacheSwitch.setChecked(AppConfig.isWebCacheEnabled(getApplicationContext()));
        webCacheSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onWebCacheToggled(buttonView, isChecked));

        ((TextView) findViewById(R.id.versionNameTv)).setText(String.format("v%s %s",
                BuildInfo.getAppVersionName(), "release"));
        // Sends taps on the version row, with 300 as the interval argument, to onMultiClick.
        ClickHelper.bindMultiClick(findViewById(R.id.versionCodeLayout), 300, this);

        findViewById(R.id.channelLayout).setOnLongClickListener(this);
        ((TextView) findViewById(R.id.channelTv)).setText(ChannelUtil.getChannel());

        final ViewGroup buildLayout = findViewById(R.id.buildLayout);
        // The build row is shown only when a positive build time is available; any exception while
        // reading or formatting it hides the row.
        try {
            if (BuildInfo.getApkBuildTime() > 0) {
                final String buildDateText = TimeUtil.format(BuildInfo.getApkBuildTime(), "yyyy-MM-dd HH:mm:ss");
                ((TextView) findViewById(R.id.buildTv)).setText(buildDateText);
                buildLayout.setVisibility(View.VISIBLE);
            } else {
                buildLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            buildLayout.setVisibility(View.GONE);
        }

        final ViewGroup gitLayout = findViewById(R.id.gitLayout);
        final String gitBranch = BuildInfo.getGitBranch();
        final String gitCommit = BuildInfo.getGitCommit();
        // Both branch and commit must be non-empty; the row then shows "branch/commit".
        if (!TextUtils.isEmpty(gitBranch) && !TextUtils.isEmpty(gitCommit)) {
            final String gitText = gitBranch + "/" + gitCommit;
            ((TextView) findViewById(R.id.gitTv)).setText(gitText);
            gitLayout.setVisibility(View.VISIBLE);
        } else {
            gitLayout.setVisibility(View.GONE);
        }

        findViewById(R.id.pushTokenLayout).setOnLongClickListener(this);
        findViewById(R.id.pushTokenLayout2).setOnLongClickListener(this);
        pushTokenTv = findViewById(R.id.pushTokenTv);
        pushTokenTv2 = findViewById(R.id.pushTokenTv2);
        // Either push client may be null; the matching row then keeps its layout text, and
        // onLongClick copies that text if it is non-empty.
        final PushClient pushClient = PushManager.getVendorClient();
        if (pushClient != null) {
            pushTokenTv.setText(String.format("%s %s", pushClient.getName(), pushClient.getToken(AppContextHolder.getContext())));
        }
        final PushClient pushClient2 = PushManager.getDefaultClient();
        if (pushClient2 != null) {
            pushTokenTv2.setText(pushClient2.getToken(AppContextHolder.getContext()));
        }

        // The device-id row handles both a tap (hash output) and a long press (copy).
        final ViewGroup muidLayout = findViewById(R.id.muidLayout);
        muidLayout.setOnLongClickListener(this);
        muidLayout.setOnClickListener(this);
        ((TextView) findViewById(R.id.muidTv)).setText(MuidUtil.getMuid());

        final TextView cookieTv = findViewById(R.id.cookieTv);
        cookieTv.setText(CookieUtils.getCookie());
        cookieTv.setOnLongClickListener(this);
    }

    @Override
    public boolean onLongClick(View v) {
        // Handled ids return true so the long press is consumed; any other view returns false.
        switch (v.getId()) {
            case R.id.channelLayout:
                ClipboardUtils.copy(ChannelUtil.getChannel(), "已复制");
                return true;
            case R.id.pushTokenLayout:
                // Copies the displayed text and also sends it through logRemote.
                final String pushToken = pushTokenTv.getText().toString();
                if (!TextUtils.isEmpty(pushToken)) {
                    ClipboardUtils.copy(pushToken, "已复制");
                    ErrorLogger.logRemote("MixPush" + pushToken);
                }
                return true;
            case R.id.pushTokenLayout2:
                final String pushToken2 = pushTokenTv2.getText().toString();
                if (!TextUtils.isEmpty(pushToken2)) {
                    ClipboardUtils.copy(pushToken2, "已复制");
                    ErrorLogger.logRemote("MixPush" + pushToken2);
                }
                return true;
            case R.id.muidLayout:
                ClipboardUtils.copy(MuidUtil.getMuid(), "已复制");
                return true;
            case R.id.cookieTv:
                ClipboardUtils.copy(CookieUtils.getCookie(), "已复制");
                return true;
        }
        return false;
    }

}
