/*
 * Answers whether a feature switch is on. It looks up the switch's config by id in a JSON snapshot
 * and checks that config's targeting rules against the running device. The snapshot lives in
 * memory on MainApplication. When memory holds none, getSwitch reads it from a file in the app
 * files directory, falling back to a SharedPreferences copy kept under the same key.
 * writeSwitchConfig persists new JSON, setSwitch parses a file and installs the result in memory
 * with a fresh timestamp, and needUpdate uses that timestamp to decide when to refresh. isOpen
 * compares the server default with the server state, then checks the whitelist, then runs the
 * per-rule hit checks.
 */
package com.zentafen.m.feature.swtich;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zentafen.m.common.MainApplication;
import com.zentafen.app.util.AppConfig;
import com.zentafen.app.util.ChannelUtil;
import com.zentafen.app.util.FileUtil;
import com.zentafen.m.network.api.ServerApi;
import com.calneno.common.util.AppContextHolder;
import com.app.common.util.BuildInfo;
import com.calneno.common.util.FileIoUtils;
import com.calneno.common.util.MuidUtil;
import com.calneno.common.util.SpUtil;
import com.calneno.common.util.TimeUtil;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * App开关
 */
@Keep
public class AppSwitch implements Serializable {

    /**
     * 旧版本资源包 switch文件修改时间
     */
    private static final long FILE_ASSETS_TIME = 1561564800000L;

    public static final String SWITCH_ID_FUN_TEST = "20180926019";// 功能测试专用
    public static final String SWITCH_ID_JPUSH = "20210720001";// 极光推送开关ID

    /**
     * Wildcard entry: a channel or device list containing it matches every channel or device.
     */
    private static final String SWITCH_All = "all";

    /**
     * Used both as the file name under getFilesDir() and as the SharedPreferences key, so the file
     * and its SP copy are found by the same name.
     */
    private static final String FILE_NAME = "zzc_switch_json";
    /**
     * Written in an end bound to mean no upper limit for app versions, API levels and muid
     * buckets; it is compared ignoring case, so "XXX" works too.
     */
    private static final String SWITCH_MAX = "xxx";

    /**
     * switch 更新时间
     */
    private transient long lastUpdate;

    /**
     * 所有开关配置列表
     */
    @SerializedName("switchs")
    private ArrayMap<String/* switch Id */, SwitchConfig> switchConfigs;

    /**
     * 开关配置统一版本号
     */
    private String version;

    /**
     * Zero for a snapshot straight from Gson, because Gson skips transient fields; setSwitch and
     * the editor stamp it.
     */
    public long getLastUpdate() {
        return lastUpdate;
    }

    /**
     * Keyed by switch id and filled from the JSON key "switchs"; null when that key is missing.
     */
    public ArrayMap<String/* switch Id */, SwitchConfig> getSwitchConfigs() {
        return switchConfigs;
    }

    public String getVersion() {
        return version;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setSwitchConfigs(ArrayMap<String, SwitchConfig> switchConfigs) {
        this.switchConfigs = switchConfigs;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * 判断开关配置是否存在
     */
    public static boolean exists(String switchId){
        // May trigger a disk read through getSwitchConfig when memory holds no snapshot.
        SwitchConfig config = getSwitchConfig(switchId);
        return config != null;
    }

    public static AppSwitch getSwitch(boolean onlyMem) {
        // With onlyMem true this is a pure memory lookup, which setSwitch uses to see whether a
        // snapshot is already installed.
        AppSwitch appSwitch = MainApplication.getInstance().appSwitch;
        if ((appSwitch == null) && !onlyMem) {
            File file = getSwitchConfigFile(AppContextHolder.getContext());
            // The disk result is returned but not stored on MainApplication, so each call repeats
            // the read until setSwitch installs a snapshot.
            appSwitch = readSwitchConfig(file);
        }
        return appSwitch;
    }

    public static SwitchConfig getSwitchConfig(String switchId) {
        AppSwitch appSwitch = getSwitch(false);
        if (appSwitch == null) {
            return null;
        }
        ArrayMap<String, SwitchConfig> switchConfigs = appSwitch.getSwitchConfigs();
        // A null or empty map, or an id that is not present, yields null, which isOpen treats as
        // "use the caller's default".
        if ((switchConfigs == null) || switchConfigs.isEmpty()) {
            return null;
        }
        return switchConfigs.get(switchId);
    }

    public static File getSwitchConfigFile(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    /**
     * 判断当前版本号是否命中给出的版本范围
     */
    private static boolean hitAppVersions(List<VersionRange> versions) {
        // No ranges means no match, so a rule without appVersions never fires.
        if (versions == null || versions.isEmpty()) {
            return false;
        }

        for (int i = 0; i < versions.size(); i++) {
            VersionRange vr = versions.get(i);
            String start = vr.getStart();
            String end = vr.getEnd();
            // A range missing either bound is ignored rather than treated as open.
            if (TextUtils.isEmpty(start) || TextUtils.isEmpty(end)) {
                continue;
            }
            try {
                // The running version name is split on dots and each part is parsed as an int; a
                // non-numeric part throws, and the catch below skips the current range.
                String versionName = BuildInfo.getAppVersionName();
                String[] _versionName = versionName.split("\\.");
                int[] versionNameArr = new int[_versionName.length];
                for (int j = 0; j < _versionName.length; j++) {
                    int temp = Integer.parseInt(_versionName[j]);
                    versionNameArr[j] = temp;
                }
                // start 范围边界检查与当前版本比较
                String[] _start = start.split("\\.");
                int[] startArr = new int[_start.length];
                int index = 0;
                // Walks the start parts until the first one that differs from the current version.
                // index ends at that position, or at the last start part if all are equal.
                // Example: current 2.5.0 against start 2.4.2 stops at index 1 and compares 5 with
                // 4.
                for (int j = 0; j < _start.length; j++) {
                    int temp = Integer.parseInt(_start[j]);
                    startArr[j] = temp;
                    index = j;
                    if (versionNameArr[j] != temp) {
                        break;
                    }
                }
                if (index >= _start.length) {
                    index = _start.length - 1;
                }
                // Only the first differing part decides, which makes the bound inclusive: current
                // 2.4.2 against start 2.4.2 compares 2 with 2 and passes.
                if (versionNameArr[index] < startArr[index]) {
                    // 当前版本小于需要比较的版本
                    continue;
                }
                // 最大版本，一直有效
                if (SWITCH_MAX.equalsIgnoreCase(end)) {
                    return true;
                }
                // end 范围边界检查与当前版本比较
                String[] _end = end.split("\\.");
                int[] endArr = new int[_end.length];
                int index2 = 0;
                // Same walk against the end bound. Example: current 2.5.0 against end 2.5 compares
                // 5 with 5 at index 1 and stays in range.
                for (int j = 0; j < _end.length; j++) {
                    int temp = Integer.parseInt(_end[j]);
                    endArr[j] = temp;
                    index2 = j;
                    if (versionNameArr[j] != temp) {
                        break;
                    }
                }
                if (index2 >= _end.length) {
                    index2 = _end.length - 1;
                }
                if (versionNameArr[index2] > endArr[index2]) {
                    // 当前版本大于需要比较的版本
                    continue;
                }
                return true;
            } catch (Exception e){
                // Parse or index failures are only logged, and the loop moves on to the next
                // range.
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 命中渠道包
     */
    private static boolean hitChannels(List<String> channels) {
        // A missing channels list never matches.
        if (channels == null || channels.isEmpty()) {
            return false;
        }

        // The channel must equal an entry exactly, case included, unlike device names.
        if (channels.contains(ChannelUtil.getChannel()) || channels.contains(SWITCH_All)) {
            return true;
        }

        return false;
    }

    /**
     * 命中设备机型
     */
    private static boolean hitDevices(List<String> devices) {
        if (devices == null || devices.isEmpty()) {
            return false;
        }

        if (devices.contains(SWITCH_All)) {
            return true;
        }

        // Blank entries are skipped. A non-blank entry matches if it equals, ignoring case, any of
        // the listed Build fields, so one list can mix brands, models and board names.
        for (int i = 0; i < devices.size(); i++) {
            String device = devices.get(i);
            if (TextUtils.isEmpty(device)) {
                continue;
            }

            // Android系统中的Build类可以查看和获取手机的各种信息
            if (Build.BRAND.equalsIgnoreCase(device) // 品牌
                    || Build.PRODUCT.equalsIgnoreCase(device) // 整个产品的名称
                    || Build.DEVICE.equalsIgnoreCase(device) // 设备参数
                    || Build.ID.equalsIgnoreCase(device) // 构建ID
                    || Build.DISPLAY.equalsIgnoreCase(device) // 显示编译
                    || Build.MODEL.equalsIgnoreCase(device) // 最终用户可见的名称
                    || Build.MANUFACTURER.equalsIgnoreCase(device) // 硬件厂商
                    || Build.BOARD.equalsIgnoreCase(device) // 获取设备基板名称
            ) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据取模范围命中muid
     */
    private static boolean hitMuidMod(VersionRange muidModRange) {
        // Unlike the list checks, a missing range puts every device in the bucket.
        if (muidModRange == null) {
            return true;
        }

        String start = muidModRange.getStart();
        String end = muidModRange.getEnd();
        // An empty start means 0, and an empty or "xxx" end means 100, so the default range covers
        // all buckets; parse errors here are not caught.
        int startValue = TextUtils.isEmpty(start) ? 0 : Integer.parseInt(start);
        int endValue = TextUtils.isEmpty(end) || SWITCH_MAX.equalsIgnoreCase(end) ? 100 : Integer.parseInt(end);

        String muid = MuidUtil.getMuid();
        // The bucket is the absolute hash modulo 100. Example: a hashCode of -1234 gives 1234 and
        // bucket 34, which hits range [0, 50) but not [50, 100).
        int muidHash = Math.abs(muid.hashCode());
        int valueMod = muidHash % 100;

        // Half-open: the end is exclusive, so an end of 100 still includes bucket 99.
        return valueMod >= startValue && valueMod < endValue;
    }

    /**
     * 判断系统版本是否满足要求
     */
    private static boolean hitSysVersions(List<VersionRange> versions) {
        if (versions == null || versions.isEmpty()) {
            return false;
        }

        for (int i = 0; i < versions.size(); i++) {
            VersionRange vr = versions.get(i);
            String start = vr.getStart();
            String end = vr.getEnd();
            if (TextUtils.isEmpty(start) || TextUtils.isEmpty(end)) {
                continue;
            }
            try {
                // Bounds are API levels compared inclusively with SDK_INT, and "xxx" as end means
                // any newer level. Example: [21, xxx] hits on SDK 29; [21, 28] does not. A
                // non-numeric bound skips only that range.
                int startInt = Integer.parseInt(start);
                int endInt = (SWITCH_MAX.equalsIgnoreCase(end)) ? Integer.MAX_VALUE : Integer.parseInt(end);
                if (Build.VERSION.SDK_INT >= startInt && Build.VERSION.SDK_INT <= endInt) {
                    return true;
                }
            } catch (Exception ignored) {
            }
        }

        return false;
    }

    public static boolean isOpen(String switchId) {
        // Defaults to on when the switch id has no config at all.
        return isOpen(switchId, true);
    }

    /**
     * 开关是否需要更新?
     */
    public static boolean needUpdate() {
        // Only looks at the in-memory snapshot; a snapshot that getSwitch read from disk does not
        // count. Example: stamped at T and checked at T+61000 gives 61000 > 60000, so it needs an
        // update.
        return (MainApplication.getInstance().appSwitch == null)
                // SwitchConfig 超过60秒，需要更新
                || ((TimeUtil.currentTimeMillis() - MainApplication.getInstance().appSwitch.getLastUpdate()) > 1000 * 60);
    }

    private static AppSwitch readSwitchConfig(@NonNull File file) {
        // 读取文件
        AppSwitch appSwitch = null;
        // The file is used only if its modification time is after FILE_ASSETS_TIME. An older or
        // missing file, empty content or unparseable JSON falls through to the SP copy.
        if (file.exists() && file.lastModified() > FILE_ASSETS_TIME) {
            String content = FileUtil.readString(file, "utf-8");
            if (!TextUtils.isEmpty(content)) {
                try {
                    appSwitch = new Gson().fromJson(content, AppSwitch.class);
                } catch (Exception ignored) {
                }
            }
        }

        // 文件读取失败时，从sp读取
        if (appSwitch == null) {
            // If both sources fail the result is null; on success lastUpdate stays 0 until
            // setSwitch stamps it.
            String content = SpUtil.getString(FILE_NAME, null);
            if (!TextUtils.isEmpty(content)) {
                try {
                    appSwitch = new Gson().fromJson(content, AppSwitch.class);
                } catch (Exception e){
                }
            }
        }
        return appSwitch;
    }

    public static void setSwitch(File file, boolean update) {
        if (file == null) {
            return;
        }
        // Without update, an already-installed snapshot is kept and the file is not read.
        if ((getSwitch(true) != null) && !update) {
            return;
        }

        AppSwitch appSwitch = readSwitchConfig(file);
        // A failed read leaves the current in-memory snapshot in place instead of clearing it.
        if (appSwitch != null) {
            appSwitch.setLastUpdate(TimeUtil.currentTimeMillis());
            MainApplication.getInstance().appSwitch = appSwitch;
        }
    }

    public static void update() {
        // While edit mode is on, the server download is skipped.
        if (!AppConfig.isEditModeEnabled()) {
            ServerApi.getInstance().downloadSwitchConfig();
        }
    }

    /**
     * Only writes the file (and its SP copy); the in-memory config stays the same until setSwitch(file, true) reads
     * it back. Any exception returns false.
     */
    public static boolean writeSwitchConfig(String content) {
        try {
            // r reports only the file write; the SP copy is written whatever r is.
            boolean r = FileIoUtils.writeString(getSwitchConfigFile(AppContextHolder.getContext()), content);
            // The SP copy under the same key is what readSwitchConfig falls back to.
            SpUtil.putString(FILE_NAME, content);
            return r;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 读取集中开关配置
     * @param switchId 开关ID
     * @param defaultEnabled 默认开关
     * @return 是否开启开关
     */
    public static boolean isOpen(String switchId, boolean defaultEnabled) {
        SwitchConfig config = getSwitchConfig(switchId);
        if (config == null) {
            // The caller's default applies only when the id has no config; once a config is found,
            // the server values decide.
            return defaultEnabled;
        }

        // 后台配置的默认开关值
        boolean defaultEnabled2 = (config.getSwitchDefStatus() == 1);

        // 若开关配置值与默认值一致，无需再进行细订条件判断，直接返回默认值
        boolean enabled = (config.getSwitchStatus() == 1);
        // When the server default and state agree, no rule can change the answer, so no rule is
        // evaluated. Example: default 0 and state 0 return false at once.
        if ((defaultEnabled2 == enabled)) {
            return defaultEnabled2;
        }

        // 判断muid是否在开关白名单内，如果在，返回开关值
        List<String> whitelist = config.getWhitelist();
        // A whitelisted muid gets the server state without any rule checks.
        if ((whitelist != null) && !whitelist.isEmpty() && whitelist.contains(MuidUtil.getMuid())) {
            return enabled;
        }

        // 判断各渠道的配置是否满足要求
        SwitchConfig.AppsConfig appsConfig = config.getApps();
        // Each missing level on the path apps, crc, platforms, Android, configs falls back to the
        // server default, not the caller's.
        if (appsConfig == null) {
            return defaultEnabled2;
        }

        SwitchConfig.AppsConfig.PlatformsConfig platformsConfig = appsConfig.getCrc();
        if (platformsConfig == null) {
            return defaultEnabled2;
        }

        SwitchConfig.AppsConfig.PlatformsConfig.AndroidConfig androidConfig = platformsConfig.getPlatforms();
        if (androidConfig == null) {
            return defaultEnabled2;
        }

        SwitchConfig.AppsConfig.PlatformsConfig.AndroidConfig.ConfigList configList = androidConfig.getAndroid();
        if (configList == null) {
            return defaultEnabled2;
        }

        List<SwitchRule> configs = configList.getConfigs();
        if (configs == null || configs.isEmpty()) {
            return defaultEnabled2;
        }

        // Rules are tried in list order, and the first rule passing all five checks returns the
        // server state. The checks short-circuit left to right, and each list check fails on a
        // null or empty list, so a rule must set all four lists to match. Example: default 0,
        // state 1 and sysVersions [21, xxx], appVersions [2.4.2, xxx], channels [all], deviceType
        // [all] return true on SDK 29 with version 2.5.0.
        for (int i = 0; i < configs.size(); i++) {
            SwitchRule config2 = configs.get(i);
            // 判断条件各项是否都满足要求，一旦命中，不往下进行
            boolean hitSysVersions = hitSysVersions(config2.getSysVersions()) && hitAppVersions(config2.getAppVersions())
                    && hitChannels(config2.getChannels()) && hitDevices(config2.getDeviceType())
                    && hitMuidMod(config2.getMuidModRange());
            if (hitSysVersions) {
                return enabled;
            }
        }

        // No rule matched, so the server default wins.
        return defaultEnabled2;
    }
}
