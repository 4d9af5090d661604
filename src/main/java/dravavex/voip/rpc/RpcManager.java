/*
 * Registers this device as a user of an enterprise account over JSON-RPC 2.0 and uploads cached
 * log files, keeping the enterprise ID, credentials and log schedule in persisted settings.
 * initialize must run first: it stores the Context and keys on the shared instance, then on a
 * background thread checks the enterprise secret, registers a user if no matching one is saved,
 * and fetches the log configuration. Every RPC goes through call, which wraps the parameters in a
 * request envelope, posts it and returns the parsed reply or null. uploadLog later reads the
 * stored schedule and last upload time to decide whether to send the log file.
 */
package dravavex.voip.rpc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

import dravavex.voip.ConfigConstants;
import dravavex.voip.Logger;
import dravavex.voip.util.SettingUtils;

public class RpcManager {
    private static final String OS_BRAND = "Android";

    /**
     * Keys into SettingUtils; the values outlive the process and are what initialize compares
     * against on the next start.
     */
    private static final String SETTING_ENTERPRISE_ID = "dravavex.voip.enterprise_id";
    private static final String SETTING_LOG_ENABLED = "dravavex.voip.log.enabled";
    private static final String SETTING_LOG_FREQUENCY = "dravavex.voip.log.frequency";
    private static final String SETTING_LOG_UPLOAD_TIME = "dravavex.voip.log.upload_time";
    private static final String SETTING_PASSWORD = "dravavex.voip.password";
    private static final String SETTING_USERNAME = "dravavex.voip.username";

    /**
     * Created eagerly, so getInstance never returns null, but its fields stay null until
     * initialize runs.
     */
    private static RpcManager sInstance = new RpcManager();

    /**
     * call and uploadLog append a path such as "enterprise" or "file/log/upload" with no
     * separator, so this base must end with a slash.
     */
    private String serverAddress = "https://admin.rpc-server.example/";

    private Context mContext;
    /**
     * Set on every initialize call, even when validation then returns early.
     */
    private String mEnterpriseId;
    private String mSecret;

    /**
     * Reads the persisted ID, which is written only after the server accepts the secret, not
     * mEnterpriseId.
     */
    private String getEnterpriseId() {
        return SettingUtils.get(mContext, SETTING_ENTERPRISE_ID, null);
    }

    public static RpcManager getInstance() {
        return sInstance;
    }

    /**
     * Static, but it reads the shared instance's Context, so it needs initialize to have run.
     * Returns "WIFI", a generation label for mobile links, or "" when nothing is connected or the
     * active network is neither Wi-Fi nor mobile.
     */
    public static String getNetworkType() {
        RpcManager callApi = getInstance();
        ConnectivityManager manager = (ConnectivityManager) callApi.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            int type = networkInfo.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                String subTypeName = networkInfo.getSubtypeName();

                switch (networkInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4G";

                // Subtypes not listed above land here; three named 3G standards are matched by
                // subtype name, and anything else is returned as the platform's own subtype name.
                default:
                    if (subTypeName.equalsIgnoreCase("TD-SCDMA") || subTypeName.equalsIgnoreCase("WCDMA") || subTypeName.equalsIgnoreCase("CDMA2000")) {
                        return "3G";
                    } else {
                        return subTypeName;
                    }
                }
            }
        }
        return "";
    }

    /**
     * Stays false until checkEnterprise has succeeded during initialize and the ID was saved.
     */
    private boolean isEnterpriseIdValid() {
        return !TextUtils.isEmpty(getEnterpriseId());
    }

    /**
     * Stored in whole seconds to match the seconds arithmetic in shouldUploadLog.
     */
    private void saveUploadTime() {
        SettingUtils.set(mContext, SETTING_LOG_UPLOAD_TIME, System.currentTimeMillis() / 1000);
    }

    /**
     * Returns false whenever logging is disabled; otherwise it compares the seconds since the last
     * upload with the configured period.
     */
    private boolean shouldUploadLog() {
        boolean logEnabled = SettingUtils.get(mContext, SETTING_LOG_ENABLED, false);
        String logFrequency = SettingUtils.get(mContext, SETTING_LOG_FREQUENCY, "ondemand");

        if (!logEnabled) {
            return false;
        }
        long currentTime = System.currentTimeMillis() / 1000;
        // Defaults to 0, so before any successful upload the elapsed time spans the whole epoch
        // and every schedule passes.
        long uploadTime = SettingUtils.get(mContext, SETTING_LOG_UPLOAD_TIME, 0L);

        // The frequency string is mapped to a code first; an unrecognised string keeps -1 and,
        // like "ondemand", reaches the default branch, which always allows upload.
        int type = -1;
        switch (logFrequency) {
        case "daily":
            type = 0;
            break;
        case "weekly":
            type = 1;
            break;
        case "monthly":
            type = 2;
            break;
        case "ondemand":
            type = 3;
            break;
        }

        boolean ok = false;
        switch (type) {
        case 0:
            // Strictly greater: with an upload at t=1000, a daily check at t=87400 (exactly 86400
            // later) returns false, and one at t=87401 returns true.
            if (currentTime - uploadTime > 24 * 60 * 60) {
                ok = true;
            }
            break;
        case 1:
            if (currentTime - uploadTime > 7 * 24 * 60 * 60) {
                ok = true;
            }
            break;
        case 2:
            // 30*24*60*60 = 2,592,000 seconds, well inside int range.
            if (currentTime - uploadTime > 30 * 24 * 60 * 60) {
                ok = true;
            }
            break;
        default:
            ok = true;
            break;
        }

        return ok;
    }

    /**
     * Puts mEnterpriseId into the caller's own params object, replacing any enterpriseId there,
     * and wraps it as {"jsonrpc":"2.0","id":1,"method":...,"params":...} posted to serverAddress +
     * api. Returns the parsed body only for HTTP 200; any other code, a network exception or
     * unparseable JSON yields null.
     */
    public JSONObject call(String api, String method, JSONObject params) {
        JSONObject result = null;
        try {
            params.put("enterpriseId", mEnterpriseId);

            JSONObject data = new JSONObject();
            data.put("jsonrpc", "2.0");
            data.put("id", 1);
            data.put("method", method);
            data.put("params", params);

            String requestBody = data.toString();
            String requestUrl = serverAddress + api;
            Logger.i(String.format("jsonrpc request: service=%s, method=%s", api, method));

            HttpResponse httpResponse = HttpManager.post(requestUrl, requestBody);
            Logger.i("jsonrpc response: httpCode=" + httpResponse.getCode() + ", httpContentLength=" + httpResponse.getContentLength());
            // A 200 reply may still carry a JSON-RPC "error" member; callers check for "result" or
            // "error" themselves.
            if (httpResponse.getCode() == HttpResponse.OK) {
                String responseBody = httpResponse.getBody();
                result = new JSONObject(responseBody);
            }
        } catch (Exception e) {
            Logger.w(e);
        }
        return result;
    }

    /**
     * Returns true only when the reply has a "result" member, whose content is not inspected. A
     * null from call makes resp.has throw, which the catch logs, so the result stays false.
     */
    public boolean checkEnterprise(String enterpriseId, String secret) {
        boolean ok = false;
        try {
            JSONObject params = new JSONObject();
            // call replaces this with mEnterpriseId; initialize sets both to the same value before
            // calling here.
            params.put("enterpriseId", enterpriseId);
            params.put("secret", secret);

            JSONObject resp = call("enterprise", "checkSecret", params);
            if (resp.has("result")) {
                ok = true;
            } else if (resp.has("error")) {
                JSONObject err = resp.getJSONObject("error");
                int errCode = err.getInt("code");
                String errMsg = err.getString("message");
                Logger.i("register user fail: code=" + errCode + ", message=" + errMsg);
                ok = false;
            }
        } catch (Exception e) {
            Logger.w(e);
        }
        return ok;
    }

    /**
     * Builds the registration profile from build properties, SIM operator and current network.
     * IMEI and IMSI stay null unless READ_PHONE_STATE is granted at run time on API 23 and above,
     * or the device runs an older release where the permission is granted at install.
     */
    public User createUser(String enterpriseId, String username) {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        User user = new User();
        user.setEnterpriseId(enterpriseId);
        user.setUsername(username);
        user.setOsBrand(OS_BRAND);
        user.setOsVersion(Build.VERSION.RELEASE);
        user.setDeviceBrand(Build.BRAND);
        user.setDeviceModel(Build.MODEL);
        user.setOperator(tm.getSimOperatorName());
        user.setNetwork(getNetworkType());
        user.setMsisdn("");
        user.setSdkVersion(ConfigConstants.VERSION);

        String imei = null;
        String imsi = null;
        if (Build.VERSION.SDK_INT >= 23) {
            int isTelephonyPhoneStatePermitted = mContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (isTelephonyPhoneStatePermitted == PackageManager.PERMISSION_GRANTED) {
                try {
                    // getImei exists from API 26; earlier releases offer only getDeviceId.
                    if (Build.VERSION.SDK_INT >= 26) {
                        imei = tm.getImei();
                    } else {
                        imei = tm.getDeviceId();
                    }
                    imsi = tm.getSubscriberId();
                } catch (SecurityException e) {
                    Logger.w(e);
                }
            }
        } else {
            imei = tm.getDeviceId();
            imsi = tm.getSubscriberId();
        }

        user.setImei(imei);
        user.setImsi(imsi);
        return user;
    }

    /**
     * Copies the server's "enabled" and "frequency" into settings for shouldUploadLog; on an error
     * reply or any failure the stored values are left unchanged.
     */
    public void getLogConfig() {
        try {
            JSONObject params = new JSONObject();
            params.put("enterpriseId", mEnterpriseId);
            JSONObject resp = call("log", "getConfig", params);

            if (resp.has("result")) {
                JSONObject result = resp.getJSONObject("result");
                boolean enabled = result.getBoolean("enabled");
                String frequency = result.getString("frequency");
                SettingUtils.set(mContext, SETTING_LOG_ENABLED, enabled);
                SettingUtils.set(mContext, SETTING_LOG_FREQUENCY, frequency);
            } else if (resp.has("error")) {
                JSONObject err = resp.getJSONObject("error");
                int errCode = err.getInt("code");
                String errMsg = err.getString("message");
                Logger.i("get log config failed: code=" + errCode + ", message=" + errMsg);
            }
        } catch (Exception e) {
            Logger.w(e);
        }
    }

    public String getUsername() {
        return SettingUtils.get(mContext, SETTING_USERNAME, null);
    }

    /**
     * Both username and password must be non-empty, which holds only after a successful register
     * has saved them.
     */
    public boolean hasUser() {
        String username = SettingUtils.get(mContext, SETTING_USERNAME, null);
        String password = SettingUtils.get(mContext, SETTING_PASSWORD, null);
        return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
    }

    /**
     * Writes the fields on sInstance, the object getInstance returns. Context, ID and secret are
     * stored before the checks, so even an empty username leaves them set. The network steps run
     * on a new thread so the caller returns at once; every call starts another thread.
     */
    public synchronized void initialize(Context context, final String enterpriseId, final String secret,
                                        final String username) {
        sInstance.mContext = context;
        sInstance.mEnterpriseId = enterpriseId;
        sInstance.mSecret = secret;

        if (TextUtils.isEmpty(enterpriseId)) {
            Logger.i("enterpriseId is empty.");
            return;
        }
        if (TextUtils.isEmpty(secret)) {
            Logger.i("secret is empty.");
            return;
        }
        if (TextUtils.isEmpty(username)) {
            Logger.i("username is empty.");
            return;
        }

        (new Thread("CallApi#initialize") {
            @Override
            public void run() {
                String savedEnterpriseId = getEnterpriseId();
                // A previously accepted ID skips the secret check; a different ID is checked again
                // and, if rejected, the stored ID is cleared so register and uploadLog refuse to
                // run.
                if (!TextUtils.isEmpty(savedEnterpriseId) && savedEnterpriseId.equals(enterpriseId)) {
                    // Same enterpriseId.
                } else {
                    boolean isEnterpriseValid = checkEnterprise(enterpriseId, secret);
                    if (isEnterpriseValid) {
                        // Must be saved before register, because register tests the persisted ID
                        // through isEnterpriseIdValid.
                        SettingUtils.set(mContext, SETTING_ENTERPRISE_ID, enterpriseId);
                    } else {
                        SettingUtils.set(mContext, SETTING_ENTERPRISE_ID, null);
                        return;
                    }
                }

                // hasUser runs first so isSameUsername is reached only when a username is saved; a
                // changed username triggers a fresh registration that replaces the stored
                // credentials.
                if (hasUser() && isSameUsername(username)) {
                    // Has saved user, don't care about if same enterpriseId.
                } else {
                    boolean ok = register(username);
                    if (!ok) {
                        Logger.i("Register new user failed.");
                        return;
                    }
                }
                getLogConfig();
            }
        }).start();
    }

    /**
     * Calls equals on the saved value, so a username must already be stored, as initialize ensures
     * with hasUser.
     */
    public boolean isSameUsername(String username) {
        String savedUsername = getUsername();
        return savedUsername.equals(username);
    }

    /**
     * Sends the device profile with the secret and, on a "result" reply, stores the username
     * together with the server-issued password. Returns false without any request when no accepted
     * enterprise ID is saved.
     */
    public boolean register(String username) {
        boolean ok = false;

        if (!isEnterpriseIdValid()) {
            Logger.i("register user fail: invalid enterpriseId.");
            return false;
        }

        try {
            User user = createUser(mEnterpriseId, username);
            JSONObject userJson = user.toJsonObject();
            JSONObject params = new JSONObject();
            params.put("user", userJson);
            params.put("secret", mSecret);

            JSONObject resp = call("user", "register", params);
            if (resp.has("result")) {
                JSONObject result = resp.getJSONObject("result");
                // getString throws if the result lacks "password", so nothing is saved and the
                // method returns false.
                String password = result.getString("password");
                user.setPassword(password);
                saveUser(user);
                ok = true;
            } else if (resp.has("error")) {
                JSONObject err = resp.getJSONObject("error");
                int errCode = err.getInt("code");
                String errMsg = err.getString("message");
                Logger.i("register user fail: code=" + errCode + ", message=" + errMsg);
            }
        } catch (Exception e) {
            Logger.w(e);
        }
        return ok;
    }

    public void saveUser(User user) {
        SettingUtils.set(mContext, SETTING_USERNAME, user.getUsername());
        SettingUtils.set(mContext, SETTING_PASSWORD, user.getPassword());
    }

    /**
     * The checks run on the caller's thread and only the upload runs in the background; it returns
     * silently when the schedule forbids upload or no cache file exists.
     */
    public void uploadLog() {
        if (!isEnterpriseIdValid()) {
            Logger.i("uploadLog fail: invalid enterpriseId.");
            return;
        }

        final File logFile;
        if (!shouldUploadLog()) {
            return;
        }

        logFile = Logger.getCacheFile();
        if (logFile == null || !logFile.exists()) {
            return;
        }

        (new Thread("CallApi#uploadLog") {
            @Override
            public void run() {
                // Posted with enterpriseId and the saved username as userId alongside the file.
                String url = serverAddress + "file/log/upload";
                HashMap<String, String> params = new HashMap<>();
                params.put("enterpriseId", mEnterpriseId);
                params.put("userId", getUsername());
                try {
                    HttpResponse resp = HttpManager.post(url, params, logFile);
                    // The upload time is recorded and the cache cleared only on HTTP 200, so after
                    // a failure the schedule still lets the next uploadLog call try again.
                    if (resp.getCode() == HttpResponse.OK) {
                        saveUploadTime();
                        Logger.i("Upload log success.");
                        Logger.cleanFileCache();
                    }
                } catch (Exception e) {
                    Logger.w(e);
                }
            }
        }).start();
    }
}
