/*
 * Serializable description of a web alert: its page URL, icon, display flags and the last popup
 * time that HomeAlertHelper stores as JSON.
 */
package com.zentafen.m.feature.browser.alert;

import android.text.TextUtils;

import java.io.Serializable;

public class AlertData implements Serializable {

    public String url;

    public String iconUrl;

    public String historyData;

    public boolean showPopup;
    /**
     * 上次强提醒显示的时间
     */
    public long lastPopupTime;

    public String appActivityToken;

    public boolean hasUrl() {
        return !TextUtils.isEmpty(url);
    }
}
