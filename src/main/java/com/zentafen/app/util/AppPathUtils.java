/*
 * Builds storage directory paths on top of the inherited PathUtils helpers and creates each
 * directory when it is requested, so callers get back a path that already exists. The advert
 * directory sits under the storage root and uses a separate name in the dev environment. The
 * phone-code file path hangs off the configs directory under the app data dir, so asking for it
 * also creates configs.
 */
package com.zentafen.app.util;

import android.os.Environment;

import com.zentafen.m.common.PathConstants;
import com.calneno.common.util.PathUtils;

import java.io.File;

public class AppPathUtils extends PathUtils {
    /**
     * The class holds only static helpers; throwing here also blocks instantiation through
     * reflection.
     */
    private AppPathUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * 获取广告目录
     * @return 广告目录 advert
     */
    public static String getAdvertDir() {
        // For example, in the dev environment this yields the storage root plus "/advert-dev", and
        // otherwise the storage root plus "/advert".
        String advertdir = getStorageRootDir() + File.separator + (AppConfig.isDevEnv() ? "advert-dev" : "advert");
        File advert = new File(advertdir);
        if (!advert.exists()) {
            advert.mkdirs();
        }
        return advertdir;
    }

    /**
     * 获取配置目录
     * @return 配置目录 configs
     */
    public static String getConfigsDir() {
        String configDir = getAppDataDir() + File.separator + "configs";
        File advert = new File(configDir);
        if (!advert.exists()) {
            advert.mkdirs();
        }
        return configDir;
    }

    /**
     * 获取phone_code.json的pathName
     * @return 文件路径 configs/phone_code.json
     */
    public static String getPhoneCodePath() {
        // Only the parent configs directory is created; the json file itself is neither created
        // nor checked.
        String phoneCodePath = getConfigsDir() + File.separator + "phone_code.json";
        return phoneCodePath;
    }

    /**
     * 获取data数据
     * @return 存储目录 data
     */
    public static String getDataDir() {
        String storageData;
        if (isExternalStorageAvailable()) {
            // DATA_DIR_NAME is appended with no separator, so any separator must come from the
            // constant or the base path.
            storageData = getExternalStoragePath() + PathConstants.DATA_DIR_NAME;
        } else {
            storageData = Environment.getDataDirectory().getAbsolutePath() + PathConstants.DATA_DIR_NAME;
        }
        File storageDataFile = new File(storageData);
        if (!storageDataFile.exists()) {
            // mkdir creates only the last path level, and its result is ignored, so the path is
            // returned even if creation fails.
            storageDataFile.mkdir();
        }
        return storageData;
    }
}
