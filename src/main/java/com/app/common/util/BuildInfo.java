/*
 * Gathers facts about the running app, other installed packages and the device: version, label and
 * icon from PackageManager, build metadata from string resources, CPU core count from sysfs, and
 * whether an app, intent or URI scheme can be opened. Every package lookup takes the shared
 * application context from AppContextHolder and turns a blank name or NameNotFoundException into
 * null or -1. isAppAvailable ties the pieces together: it checks a full URI, otherwise it resolves
 * aliases through getTargetPackageName, tests each resulting package, and finally falls back to a
 * scheme check. The only mutable state is the cached CPU core count.
 */
package com.app.common.util;

import com.calneno.common.util.RootUtils;
import com.calneno.common.util.AppMarketUtils;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.NumberUtils;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Application相关信息工具
 */
public class BuildInfo {
    /**
     * 工具类名
     */
    public static final String UTILS_NAME = "appUtils";

    /**
     * Matches two or more dot-separated segments, each starting with a letter or underscore, so
     * "com.example.app" matches while a single word such as "app" does not.
     */
    private static final String PACKAGE_NAME_PATTERN = "[A-Za-z_]+[A-Za-z0-9_]*(\\.[A-Za-z_]+[A-Za-z0-9_]*)+";

    /**
     * Although this constructor is protected, it always throws, so neither direct creation nor a
     * subclass constructor (which must call it) can produce an instance.
     */
    protected BuildInfo() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static int compareVersionNames(String versionName1, String versionName2) {
        if (TextUtils.isEmpty(versionName1) || TextUtils.isEmpty(versionName2)) {
            return 0;
        }
        Pattern p = Pattern.compile("^\\d+\\.\\d+\\.\\d+");
        Matcher m1 = p.matcher(versionName1);
        Matcher m2 = p.matcher(versionName2);

        if (!(m1.find() && m2.find())) {
            return 0;
        }

        if (versionName1.equals(versionName2)) {
            return 0;
        }

        String[] versionArr1 = versionName1.split("\\.");
        String[] versionArr2 = versionName2.split("\\.");

        int idx = 0;
        int minLength = Math.min(versionArr1.length, versionArr2.length);
        int diff = 0;
        while (idx < minLength) {
            diff = Integer.parseInt(versionArr1[idx]) - Integer.parseInt(versionArr2[idx]);
            if (diff != 0) {
                break;
            }
            idx++;
        }

        if (diff == 0) {
            for (int i = idx; i < versionArr1.length; i++) {
                if (Integer.parseInt(versionArr1[i]) > 0) {
                    return 1;
                }
            }
            for (int i = idx; i < versionArr2.length; i++) {
                if (Integer.parseInt(versionArr2[i]) > 0) {
                    return -1;
                }
            }
            return 0;
        } else {
            return diff > 0 ? 1 : -1;
        }
    }

    /**
     * Treats null and empty as equal; otherwise it requires equal size and in-order element
     * equals. A null element in the first list makes the result false even when the second list
     * holds null at the same index.
     */
    @SuppressWarnings("rawtypes")
    public static boolean isListEqual(List list1, List list2) {
        if (null == list1) {
            return (null == list2 || list2.isEmpty());
        } else if (null == list2) {
            return list1.isEmpty();
        } else {
            if (list1.size() != list2.size()) {
                return false;
            } else {
                for (int idx = 0; idx < list1.size(); idx++) {
                    Object element1 = list1.get(idx);
                    if (null == element1) {
                        return false;
                    }
                    Object element2 = list2.get(idx);
                    if (!element1.equals(element2)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * 获取Apk打包时间
     */
    public static long getApkBuildTime() {
        // Reads the build timestamp from the string resource apk_build_time; if that resource is
        // absent, getStringResource passes null to NumberUtils.parseLong.
        return NumberUtils.parseLong(getStringResource("apk_build_time"));
    }

    /**
     * 获取当前应用的图标
     */
    public static Drawable getAppIcon() {
        return getAppIconByPackage(AppContextHolder.getContext().getPackageName());
    }

    /**
     * 获取指定包名应用的图标
     *
     * @param packageName 包名
     */
    public static Drawable getAppIconByPackage(String packageName) {
        // Blank names return null before PackageManager is queried; an unknown package raises
        // NameNotFoundException, which is logged and also yields null.
        if (isBlank(packageName)) return null;
        try {
            PackageManager pm = AppContextHolder.getContext().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            return pi == null ? null : pi.applicationInfo.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取当前应用的名称
     */
    public static String getAppName() {
        return getAppNameByPackage(AppContextHolder.getContext().getPackageName());
    }

    /**
     * 获取指定包名应用的名称
     *
     * @param packageName 包名
     */
    public static String getAppNameByPackage(String packageName) {
        // Same lookup as getAppIconByPackage, but the label CharSequence is turned into a String.
        if (isBlank(packageName)) return null;
        try {
            PackageManager pm = AppContextHolder.getContext().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            return pi == null ? null : pi.applicationInfo.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取当前应用的版本号
     */
    public static int getAppVersionCode() {
        return getAppVersionCodeByPackage(AppContextHolder.getContext().getPackageName());
    }

    /**
     * 获取指定包名应用的版本号
     *
     * @param packageName 包名
     */
    public static int getAppVersionCodeByPackage(String packageName) {
        // Same lookup, but blank or unknown packages give -1 instead of null because the result is
        // a primitive int.
        if (isBlank(packageName)) return -1;
        try {
            PackageManager pm = AppContextHolder.getContext().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            return pi == null ? -1 : pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 获取当前应用的版本名
     */
    public static String getAppVersionName() {
        return getAppVersionNameByPackage(AppContextHolder.getContext().getPackageName());
    }

    /**
     * 获取指定包名应用的版本名
     *
     * @param packageName 包名
     */
    public static String getAppVersionNameByPackage(String packageName) {
        if (isBlank(packageName)) return null;
        try {
            PackageManager pm = AppContextHolder.getContext().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            return pi == null ? null : pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static int cpuCoreCount = -1;

    /**
     * Gets the number of cores available in this device, across all processors.
     * Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
     *
     * @return The number of cores, or 1 if failed to get result
     */
    public static int getCpuCoreCount() {
        // After the first call the value comes from the static cache; because the fallback below
        // stores 1, a failed scan is cached too and never retried.
        if (cpuCoreCount > 0) {
            return cpuCoreCount;
        }
        try {
            // Get directory containing CPU info
            final File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            final File[] files = dir.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    //Check if filename is "cpu", followed by one or more digits
                    try {
                        if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                            return true;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
            // Number of cores (virtual CPU devices)
            cpuCoreCount = files.length;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Raises any count below 1 to 1, so the method never returns 0 or -1.
        if (cpuCoreCount < 1) cpuCoreCount = 1;
        new StringBuilder().append("getCpuCoreCount: ").append(cpuCoreCount);
        return cpuCoreCount;
    }

    /**
     * 获取当前git分支
     */
    public static String getGitBranch() {
        // The git branch and commit both come from string resources in the app's own package and
        // are null when that resource name is not defined.
        return getStringResource("git_branch");
    }

    /**
     * 获取当前git提交ID
     */
    public static String getGitCommit() {
        return getStringResource("git_commit");
    }

    /**
     * 跳转到系统设置
     */
    public static Intent getAppSettingsIntent() {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        // NEW_TASK lets this intent be started from the application context, which is not an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * 根据app名称获取包名
     * 如：
     * com.tencent.mm：微信
     * com.eg.android.AlipayGphone：支付宝
     *
     * @param appName 包名或者app名称
     * 比如：wechat、weixin
     */
    public static String getTargetPackageName(String appName) {
        // Empty input returns null. A string that already matches PACKAGE_NAME_PATTERN is returned
        // as is, before any case folding, so its capitals survive.
        if (TextUtils.isEmpty(appName)) {
            return null;
        }
        // 如果本来就是包名，就直接返回
        if (appName.matches(PACKAGE_NAME_PATTERN)) {
            return appName;
        }
        // Aliases are compared in lower case, so they match whatever case the caller used.
        String lowercaseApp = appName.toLowerCase();
        if (TextUtils.equals(lowercaseApp, "wechat") || TextUtils.equals(lowercaseApp, "weixin")) {
            return "com.tencent.mm";
        }
        if (TextUtils.equals(lowercaseApp, "alipay") || TextUtils.equals(lowercaseApp, "alipays")) {
            return "com.eg.android.AlipayGphone";
        }
        if (TextUtils.equals(lowercaseApp, "amap") || TextUtils.equals(lowercaseApp, "iosamap")) {
            return "com.autonavi.minimap";
        }
        if (TextUtils.equals(lowercaseApp, "baidumap")) {
            return "com.baidu.BaiduMap";
        }
        if (TextUtils.equals(lowercaseApp, "petal")) {
            return "com.huawei.maps.app";
        }
        if (TextUtils.equals(lowercaseApp, "comgooglemaps")) {
            return "com.google.android.apps.maps";
        }
        if (TextUtils.equals(lowercaseApp, "mqq")) {
            return "com.tencent.mobileqq";
        }
        if (TextUtils.equals(lowercaseApp, "sinaweibo")) {
            return "com.sina.weibo";
        }
        if (TextUtils.equals(lowercaseApp, "ctrip")) {
            return "ctrip.android.view";
        }
        if (TextUtils.equals(lowercaseApp, "huizuche")) {
            return "com.huizuche.app";
        }
        if (TextUtils.equals(lowercaseApp, "tuniuapp")) {
            return "com.tuniu.app.ui";
        }
        if (TextUtils.equals(lowercaseApp, "zentafen")) {
            // Some aliases map to several packages joined by commas; isAppAvailable splits on the
            // comma and accepts any one of them being installed.
            return "com.zentaFen,com.tantu.zzc";
        }
        if (TextUtils.equals(lowercaseApp, "tantu") || TextUtils.equals(lowercaseApp, "tantumap")) {
            return "com.tantu.map,com.tantu.map.V2";
        }
        if (TextUtils.equals(lowercaseApp, "qeeq")) {
            return "com.qeeq.android";
        }

        // For an unknown alias this returns null, and isAppAvailable then falls back to a URI
        // scheme check.
        return null;
    }

    /**
     * 根据资源名和类型获取资源id
     *
     * @param variableName 资源名
     * @param type         resource type, 比如："string", "drawable", "color"
     * @return {@code -1} if resource identifier can't be found
     */
    public static int getResourceId(String variableName, String type) {
        // Looks the name up in the current app's own package. getIdentifier reports an unknown
        // name as 0, and -1 is returned only when the lookup throws.
        try {
            String pkgName = AppContextHolder.getContext().getPackageName();
            return AppContextHolder.getContext().getResources()
                    .getIdentifier(variableName, type, pkgName);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 获取string的资源
     *
     * @param variableName 资源名
     */
    public static String getStringResource(String variableName) {
        try {
            // -1 means the lookup threw; an id of 0 from an unknown name makes getString throw,
            // which the catch also turns into null.
            int resId = getResourceId(variableName, "string");
            if (-1 == resId) return null;

            return AppContextHolder.getContext().getResources().getString(resId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 判断当前Intent是否可用
     *
     * @param intent AndroidManifest文件中的<intent-filter>
     */
    public static boolean isIntentAvailable(Intent intent) {
        // An intent counts as available when AppMarketUtils.resolveActivity gives a non-null
        // result.
        return AppMarketUtils.resolveActivity(intent) != null;
    }

    /**
     * 判断应用是否安装
     *
     * @param packageName 包名
     */
    public static boolean isPackageInstalled(String packageName) {
        // Blank names are rejected before the package lookup.
        return !isBlank(packageName) && AppMarketUtils.getPackageInfo(packageName) != null;
    }

    /**
     * 判断是否可跳转
     */
    public static boolean isIntentCategoryAvailable(String action, String category) {
        // Builds an intent with the given action and a single category, then applies the same
        // resolve check.
        return BuildInfo.isIntentAvailable(new Intent(action).addCategory(category));
    }

    /**
     * 判断应用是否可跳转
     *
     * @param uri 应用scheme，如alipays://platformapi/startapp
     */
    public static boolean isUriAvailable(String uri) {
        return AppMarketUtils.resolveUri(uri) != null;
    }

    /**
     * 应用是否安装，并可用
     *
     * @param app 包名或scheme，比如：wechat、weixin
     */
    public static boolean isAppAvailable(String app) {
        if (TextUtils.isEmpty(app)) {
            return false;
        }
        // Anything containing "://" is treated as a full URI and checked only as a URI.
        if (app.contains("://")) {
            // app is protocol
            return isUriAvailable(app);
        }
        // Otherwise aliases are resolved. The comma split handles entries that list several
        // packages, and one installed package is enough.
        String target = getTargetPackageName(app);
        if (!TextUtils.isEmpty(target)) {
            String[] targetList = target.split(",");
            for (String packageName : targetList) {
                if (isPackageInstalled(packageName)) {
                    return true;
                }
            }
        }
        return isUriAvailable(app + "://");
    }

    /**
     * 设备是否ROOT
     */
    public static boolean isDeviceRooted() {
        return RootUtils.isDeviceRooted();
    }

    /**
     * 判断字符串是否为空白（null，空字符串，空白字符）
     *
     * @param s 字符串
     */
    private static boolean isBlank(final String s) {
        // Null, empty and all-whitespace strings count as blank. Whitespace follows
        // Character.isWhitespace, so a non-breaking space counts as content.
        if (s == null) {
            return true;
        }
        final int strLen = s.length();
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
