/*
 * Persists one pending verification-code countdown as JSON in shared preferences under
 * "send_captcha_countdown". get reads it back and returns null when nothing is stored or the JSON
 * cannot be parsed. save writes the JSON from toString, or removes the entry when given null.
 */
package com.zentafen.m.feature.account;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.calneno.common.util.SpUtil;

import java.io.Serializable;

@Keep
public class CaptchaHistory implements Serializable {
    public String wxInfo;
    public String phone;
    public String type;
    public String sessionID;
    public String riskToken;
    /**
     * Start time in milliseconds; countdown is in seconds, so the countdown ends at timestamp +
     * countdown * 1000.
     */
    public long timestamp;
    public long countdown;

    /**
     * wxInfo is not set here; callers set it separately through setWxInfo.
     */
    public CaptchaHistory(String phone, String type, String sessionID, String riskToken, long countdown, long timestamp){
        this.phone = phone;
        this.type = type;
        this.sessionID = sessionID;
        this.riskToken = riskToken;
        this.timestamp = timestamp;
        this.countdown = countdown;
    }

    public String getWxInfo() {
        return wxInfo;
    }

    public void setWxInfo(String wxInfo) {
        this.wxInfo = wxInfo;
    }

    public static CaptchaHistory get() {
        String data= SpUtil.getString("send_captcha_countdown", null);
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            return new Gson().fromJson(data, CaptchaHistory.class);
        } catch (Exception e) {
            return null;
        }
    }

    public static void save(CaptchaHistory captchaHistory) {
        if (captchaHistory == null) {
            SpUtil.remove("send_captcha_countdown");
        } else {
            SpUtil.putString("send_captcha_countdown", captchaHistory.toString());
        }
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
