/*
 * Gathers app-wide settings behind static methods. These cover debug and environment checks, three
 * debug switches kept through SpUtil under fixed keys, fixed web-page style values, view hooks for
 * the hidden test entry and the service code, and a dialing-code cache. The dialing codes live in
 * a volatile memory copy filled by savePhoneCodeInfo, and in a JSON file written with Gson that
 * getPhoneCodeInfo reads back only when memory is empty.
 */
package com.zentafen.app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.feature.account.PhoneCodeInfo;
import com.zentafen.m.feature.test.FunTestActivity;
import com.zentafen.m.network.NetworkConfig;
import com.calneno.common.util.ClickHelper;
import com.calneno.common.util.FileIoUtils;
import com.calneno.common.util.MuidUtil;
import com.calneno.common.util.SpUtil;

import java.io.File;
import java.util.List;

/**
 * 应用配置：构建与环境信息、调试开关（功能测试页可改）、区号缓存和几个界面挂钩。
 */
public class AppConfig {

    /**
     * Keys under which SpUtil keeps the switches; renaming one loses any value already saved under
     * the old key.
     */
    private static final String KEY_REPLACE_HOST = "app_config_replace_host";
    private static final String KEY_EDIT_MODE = "app_config_switch_edit_mode";
    private static final String KEY_WEB_CACHE = "app_config_web_cache";

    /**
     * The loading and progress styles this app uses: 0 is the default (centre loading view and
     * top-bar progress text).
     */
    private static final int DEFAULT_STYLE = 0;

    /**
     * Written by savePhoneCodeInfo and read from any thread; volatile makes a saved value visible
     * to other threads without locking.
     */
    private static volatile PhoneCodeInfo phoneCodeInfo;

    private AppConfig() {
    }

    /* ------------------------------------------------------------------ build and environment */

    /**
     * A debuggable build.
     */
    public static boolean isDebug() {
        // Before the application instance exists, the build counts as not debuggable.
        Context context = MainApplication.getInstance();
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The app talks to a non-production backend.
     */
    public static boolean isDevEnv() {
        return !NetworkConfig.isProduction();
    }

    /* ------------------------------------------------------------------ switches (FunTestActivity) */

    /**
     * Whether UrlRouter.rewriteHost moves known hosts onto the current environment's host.
     */
    public static boolean isReplaceHostEnabled() {
        // Off unless it has been turned on.
        return SpUtil.getBoolean(KEY_REPLACE_HOST, false);
    }

    public static void setReplaceHostEnabled(boolean enabled) {
        SpUtil.putBoolean(KEY_REPLACE_HOST, enabled);
    }

    /**
     * Edit mode of the remote switch config: switches are read from the local copy only, and
     * EditAppSwitchActivity may save it.
     */
    public static boolean isEditModeEnabled() {
        return SpUtil.getBoolean(KEY_EDIT_MODE, false);
    }

    public static void setEditModeEnabled(boolean enabled) {
        SpUtil.putBoolean(KEY_EDIT_MODE, enabled);
    }

    /**
     * Whether H5 pages are answered from the local web cache. On by default.
     */
    public static boolean isWebCacheEnabled(Context context) {
        return SpUtil.getBoolean(KEY_WEB_CACHE, true);
    }

    public static void setWebCacheEnabled(Context context, boolean enabled) {
        SpUtil.putBoolean(KEY_WEB_CACHE, enabled);
    }

    /**
     * Outside production (or in a debuggable build) the user is asked about an SSL error; in
     * production the load is cancelled.
     */
    public static boolean shouldConfirmSslError() {
        // Either condition is enough, so a debuggable build talking to production still asks.
        return isDebug() || isDevEnv();
    }

    /**
     * Opening another app is blocked while the device is pinned to this app (lock task mode).
     */
    public static boolean shouldBlockExternalOpen(Context context) {
        // getLockTaskModeState needs API 23, so older devices never block.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Both pinned and full lock task modes block; only LOCK_TASK_MODE_NONE allows the open.
        return am != null && am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    /* ------------------------------------------------------------------ web page styles */

    public static int getLoadingStyle() {
        return DEFAULT_STYLE;
    }

    public static int getProgressStyle() {
        return DEFAULT_STYLE;
    }

    /**
     * Loads the top bar still waits for; none are tracked outside the page itself.
     */
    public static int getLoadingCount() {
        return 0;
    }

    /**
     * Pages draw under a translucent status bar (API 21 and up, which is every supported device).
     */
    public static boolean isImmersive(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Dark status-bar icons need API 23.
     */
    public static boolean isLightStatusBarSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /* ------------------------------------------------------------------ view hooks */

    /**
     * A view without a click of its own becomes the debug panel's entry: five quick taps open
     * FunTestActivity, outside production or in a debuggable build.
     */
    public static void applyToView(View view) {
        // Views that already have a click listener are left alone, so their own action is not
        // replaced.
        if (view != null && !view.hasOnClickListeners()) {
            ClickHelper.bindMultiClick(view, 500, (v, count) -> {
                // The environment is checked at tap time, and only a count of exactly 5 opens the
                // page; in a production release build the taps do nothing.
                if (count == 5 && (isDevEnv() || isDebug())) {
                    v.getContext().startActivity(FunTestActivity.newIntent(v.getContext()));
                }
            });
        }
    }

    /**
     * Shows the device's service code (its muid), which customer service asks for.
     */
    public static void bindServiceCode(TextView view) {
        if (view != null) {
            view.setText(MuidUtil.getMuid());
        }
    }

    /**
     * The permissions a view's click needed are granted: the click is replayed.
     */
    public static void onPermissionsGranted(View view, List permissions) {
        if (view != null) {
            view.performClick();
        }
    }

    /* ------------------------------------------------------------------ dialing codes */

    private static File getPhoneCodeFile() {
        return new File(AppPathUtils.getPhoneCodePath());
    }

    /**
     * memoryOnly: only the copy kept in memory (null before the first load); otherwise the saved
     * file is read when memory holds nothing (call that off the main thread).
     */
    public static PhoneCodeInfo getPhoneCodeInfo(boolean memoryOnly) {
        // The volatile field is read once into a local, so a concurrent save cannot change the
        // value between the check and the return.
        PhoneCodeInfo info = phoneCodeInfo;
        // With memoryOnly the file is never touched, so the result is null before any save.
        if (info != null || memoryOnly) {
            return info;
        }
        try {
            // readString returns null for a missing file, which leaves info null.
            String json = FileUtil.readString(getPhoneCodeFile(), "utf-8");
            if (!TextUtils.isEmpty(json)) {
                // The parsed value is returned but not kept in memory; only savePhoneCodeInfo
                // fills the memory copy, so until then each call reads the file again.
                info = new Gson().fromJson(json, PhoneCodeInfo.class);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            info = null;
        }
        return info;
    }

    /**
     * Keeps info in memory; with persist it is also written to the file for later starts.
     */
    public static void savePhoneCodeInfo(PhoneCodeInfo info, boolean persist) {
        // A null info clears the memory copy but leaves the file, so a later read that is not
        // memoryOnly loads the saved file again.
        phoneCodeInfo = info;
        if (persist && info != null) {
            try {
                // The file is overwritten with the whole object as JSON. A failed write is only
                // logged, and the memory copy stays set.
                FileIoUtils.writeString(getPhoneCodeFile(), new Gson().toJson(info));
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }
}
