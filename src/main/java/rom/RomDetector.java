/*
 * Detects the device brand and the vendor Android skin. Brand checks compare Build.BRAND, with
 * spaces removed and lowercased, against fixed names. Skin checks run the getprop shell command
 * for vendor system properties and treat any non-empty value as a match. loadBuildProp reads the
 * system build.prop file into a Properties object instead.
 */
package rom;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

public class RomDetector {
    private static final String TAG = "RomUtils";
    private static final String PROP_DISPLAY_ID = "ro.build.display.id";
    private static final String PROP_EMUI_VERSION = "ro.build.version.emui";
    private static final String PROP_EMUI_API_LEVEL = "ro.build.hw_emui_api_level";
    private static final String PROP_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
    private static final String PROP_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String PROP_FLYME_PUBLISHED = "ro.flyme.published";
    private static final String PROP_FLYME_ICON = "persist.sys.use.flyme.icon";
    private static final String PROP_MEIZU_SETUPWIZARD = "ro.meizu.setupwizard.flyme";

    private static final String BRAND_HUAWEI = "huawei";
    private static final String BRAND_HONOR = "honor";
    private static final String BRAND_XIAOMI = "xiaomi";
    private static final String BRAND_MEIZU = "meizu";

    private RomDetector(){
        // Static helpers only; throwing here also stops instantiation through reflection.
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    private static String getBrand(){
        return android.os.Build.BRAND.replace(" ", "").toLowerCase();
    }

    /**
     * Runs getprop as a child process and returns only the first line of its output. It returns
     * null if the command cannot start or the read fails, and also null when there is no output.
     * Each call starts a new process, so checks that read several properties start several.
     */
    public static String getProp(String property){
        BufferedReader reader = null;
        try {
            Process p = Runtime.getRuntime().exec("getprop " + property);
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            String line = reader.readLine();
            reader.close();
            return line;
        } catch (IOException e) {
            Log.e(TAG, "Unable to read sysprop " + property, e);
            return null;
        } finally {
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception while closing InputStream", e);
                }
            }
        }
    }

    public static boolean isEmui(){
        // Either EMUI property being non-empty counts, and the second lookup runs only when the
        // first is empty.
        return !TextUtils.isEmpty(getProp(PROP_EMUI_VERSION)) || !TextUtils.isEmpty(getProp(PROP_EMUI_API_LEVEL));
    }

    public static boolean isFlyme() {
        // Tries three signals in order and stops at the first hit: a display id containing flyme
        // in any case, then either Flyme property, then the Meizu setup wizard property.
        String display = getProp(PROP_DISPLAY_ID);
        if (!TextUtils.isEmpty(display) && display.toLowerCase().contains("flyme")) {
            return true;
        }
        if (!TextUtils.isEmpty(getProp(PROP_FLYME_ICON)) || !TextUtils.isEmpty(getProp(PROP_FLYME_PUBLISHED))) {
            return true;
        }
        String setupwizard = getProp(PROP_MEIZU_SETUPWIZARD);
        if (!TextUtils.isEmpty(setupwizard)) {
            return true;
        }
        return false;
    }

    public static boolean isHuawei(){
        // Honor devices count as Huawei here.
        return TextUtils.equals(getBrand(), BRAND_HUAWEI) || TextUtils.equals(getBrand(), BRAND_HONOR);
    }

    public static boolean isMiui(){
        return !TextUtils.isEmpty(getProp(PROP_MIUI_VERSION_CODE)) || !TextUtils.isEmpty(getProp(PROP_MIUI_VERSION_NAME));
    }

    public static boolean isMeizu(){
        return TextUtils.equals(getBrand(), BRAND_MEIZU);
    }

    public static boolean isXiaomi(){
        return TextUtils.equals(getBrand(), BRAND_XIAOMI);
    }

    /**
     * A load failure is logged, and the returned Properties may then be empty or partly filled,
     * but it is never null.
     */
    public static Properties loadBuildProp(){
        final Properties props = new Properties();
        try {
            props.load(new FileInputStream(new File(Environment.getRootDirectory(), "build.prop")));
        } catch (IOException e) {
            Log.e(TAG, "load [build.prop] failed", e);
        }
        return props;
    }
}
