/*
 * Represents the user session: ids, tokens, cookies, cookie hosts and a transient VoipInfo.
 * save2SP and getFromSP keep it as Gson JSON under the preference key "key_account". login and
 * logout install or clear it through MainApplication.setAccount and announce the change on the
 * default EventBus with ACTION_LOGIN or ACTION_LOGOUT. Fields marked @SerializedName read the
 * server's keys, some also under an alternate spelling.
 */
package com.zentafen.m.model;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.feature.home.HomeIntents;
import com.zentafen.m.feature.push.MixPushManager;
import com.zentafen.m.feature.voip.VoipInfo;
import com.zentafen.app.util.AccountSaver;
import com.calneno.common.util.ActivityUtil;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.SpUtil;
import com.calneno.common.util.ToastUtil;

import java.io.Serializable;
import java.util.List;

import org.apache.cordova.util.CookieUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * 通过 {@link MainApplication#setAccount(Account, boolean)} 保存 Account; <br/>
 * 通过 {@link MainApplication#getAccount()} 获得 Account; <br/>
 */

public class Account implements Serializable, Cloneable {
    private static final long serialVersionUID = 8583391199612742632L;

    /********************************************************************
     * ACTION
     */
    public static final String ACTION_LOGIN = "login";
    /**
     * Strings posted on the default EventBus after login and logout.
     */
    public static final String ACTION_LOGOUT = "logout";

    private boolean isLogined = false;
    /**
     * Cookie name to value; getCookie reads it and getSsoToken takes the cdb_sso_token entry.
     */
    private ArrayMap<String, String> cookies = new ArrayMap<>(); // cookie
    /**
     * JSON may spell the key "userid" or "userId"; "0" means no user, as getUserId and isLogined
     * treat it.
     */
    @SerializedName(alternate = {"userId"}, value = "userid")
    private String userId = "0";
    private String message; // 提示消息
    @SerializedName("app_login_access_token")
    private String token;

    @SerializedName("check_token")
    private String checkToken;
    @SerializedName("is_new_user")
    private String isNewUser;

    private String userActionId;
    @SerializedName(alternate = {"cookieHostList"}, value = "cookiehostlist")
    private List<String> cookieHosts;
    @SerializedName("gourl")
    private String referer; // referer
    private String groupId;
    private String groupName;
    /**
     * Skipped by Gson and Java serialisation, so it is null after getFromSP until setVoipInfo or
     * VoipInfo.saveInstance sets it.
     */
    private transient VoipInfo voipInfo;

    /**
     * Returns null when nothing is stored or the JSON fails to parse, because the exception is
     * swallowed.
     */
    public static Account getFromSP() {
        String content = SpUtil.getString("key_account", null);
        if (TextUtils.isEmpty(content)) return null;
        Account account = null;
        try {
            account = new Gson().fromJson(content, Account.class);
        } catch (Exception ignore) {

        }

        return account;
    }

    public static void login(Activity aty, Account user, String from) {
        login(aty, user, from, false);
    }

    /**
     * Toasts any server message, marks the user logged in and installs it with setAccount(user,
     * true). With isRefreshComplete the cookies are flushed and the Account object is not posted;
     * otherwise the Account itself is posted. ACTION_LOGIN is posted after either branch and the
     * push device token is then reported. A null user throws at the first getMessage call.
     */
    public static void login(Activity aty, Account user, String from, boolean isRefreshComplete) {
        if (!TextUtils.isEmpty(user.getMessage())) {
            ToastUtil.show(user.getMessage());
        }

        user.setLogined(true);
        MainApplication.getInstance().setAccount(user, true);
        if (isRefreshComplete) {
            CookieUtils.flushCookies();
        } else {
            EventBus.getDefault().post(user);
        }
        EventBus.getDefault().post(ACTION_LOGIN);
        MixPushManager.getInstance().reportDeviceToken(aty);
    }

    public static void logout(Activity activity) {
        logout(activity, false);
    }

    /**
     * A null account removes the stored entry; otherwise the whole object is written as JSON.
     */
    public static void save2SP(Account account) {
        if (account == null) {
            SpUtil.remove("key_account");
        } else {
            SpUtil.putString("key_account", new Gson().toJson(account));
        }
    }

    public String getCheckToken() {
        return checkToken;
    }

    /**
     * Gives "" instead of null for a missing cookie.
     */
    public String getCookie(String key) {
        String s = getCookies().get(key);
        if (s == null) s = "";
        return s;
    }

    public List<String> getCookieHosts() {
        return cookieHosts;
    }

    public ArrayMap<String, String> getCookies() {
        return cookies;
    }

    public String getMessage() {
        return message;
    }

    public String getReferer() {
        return referer;
    }

    public String getSsoToken() {
        return getCookie("cdb_sso_token");
    }

    public String getToken() {
        return token;
    }

    public String getUserActionId() {
        return getUserActionId(false);
    }

    /**
     * Writes "0" back into the field when the id is null or empty, so later reads see "0".
     */
    public String getUserId() {
        if (TextUtils.isEmpty(userId)) userId = "0";
        return userId;
    }

    public VoipInfo getVoipInfo() {
        return voipInfo;
    }

    /**
     * True when the flag is set or userId is present and not "0"; e.g. an account parsed from JSON
     * with userid "123" counts as logged in while isLogined is still false.
     */
    public boolean isLogined() {
        return isLogined || (!TextUtils.isEmpty(userId) && !TextUtils.equals(userId, "0"));
    }

    /**
     * Stored as a string; only "1" reads as true, and setNewUser writes "1" or "0".
     */
    public boolean isNewUser() {
        return "1".equals(isNewUser);
    }

    public void setCheckToken(String checkToken) {
        this.checkToken = checkToken;
    }

    public void setCookieHosts(List<String> cookieHosts) {
        this.cookieHosts = cookieHosts;
    }

    /**
     * A null argument clears the existing map in place, so this setter never leaves the field
     * null; a non-null map is used as given.
     */
    public void setCookies(ArrayMap<String, String> cookies) {
        if (cookies == null) {
            this.cookies.clear();
        } else {
            this.cookies = cookies;
        }
    }

    public void setLogined(boolean logined) {
        isLogined = logined;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNewUser(boolean newUser) {
        isNewUser = (newUser) ? "1" : "0";
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserActionId(String userActionId) {
        this.userActionId = userActionId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVoipInfo(VoipInfo voipInfo) {
        this.voipInfo = voipInfo;
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Passes isFastClear true, so the full logout path runs.
     */
    public static void logout(Activity activity, boolean retry) {
        logout(activity, retry, true);
    }

    /**
     * Object.clone makes a shallow copy, so cookies, cookieHosts and voipInfo are shared with the
     * original; the catch cannot trigger because the class implements Cloneable.
     */
    @Override
    public Account clone() {
        Account clone = null;
        try {
            clone = (Account) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }

    /**
     * Unless onlyReturn is true, an empty id is generated once by AccountSaver.createUserActionId
     * and kept. A null id becomes "", so the result is never null; e.g. getUserActionId(true) on a
     * fresh account stores and returns "".
     */
    public String getUserActionId(boolean onlyReturn) {
        if (!onlyReturn) {
            if (TextUtils.isEmpty(userActionId)) {
                userActionId = AccountSaver.createUserActionId();
            }
        }
        if (userActionId == null) {
            userActionId = "";
        }
        return userActionId;
    }

    /**
     * Clears the saved data of the current account, then sets the account to null. Only when
     * isFastClear is true does it report the push token and post ACTION_LOGOUT. In that case an
     * activity that is not a home context also gets the account tab intent started on the UI
     * thread and is then finished.
     */
    public static void logout(Activity activity, boolean fromGap, boolean isFastClear) {
        AccountSaver.clear(MainApplication.getInstance().getAccount());
        MainApplication.getInstance().setAccount(null, true);
        if (isFastClear) {
            MixPushManager.getInstance().reportDeviceToken(AppContextHolder.getContext());
            EventBus.getDefault().post(Account.ACTION_LOGOUT);
            if (null != activity) {
                if (!HomeIntents.isHomeContext(activity)) {
                    activity.runOnUiThread(() -> {
                        Intent intent = HomeIntents.createAccountTabIntent(activity);
                        if (null != intent) {
                            activity.startActivity(intent);
                            ActivityUtil.finish(activity);
                        }
                    });
                }
            }
        }
    }
}
