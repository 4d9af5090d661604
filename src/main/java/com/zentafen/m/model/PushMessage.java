/*
 * Push payload parsed with Gson. @SerializedName maps server keys such as push_key, total_url,
 * time_stamp, time_zone and batch_id onto fields, while unannotated fields match their own names.
 * getTitle falls back to the app name when no title arrived, and toString turns the object back
 * into JSON.
 */
package com.zentafen.m.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zentafen.m.R;
import com.zentafen.m.common.MainApplication;

/**
 * 推送消息
 */
public class PushMessage {
    private String badge; // 设置应用icon右上角未读消息条数
    private String text; // 消息内容
    private String title; // 消息标题
    private String url; // 消息跳转
    @SerializedName("push_key")
    private String pushKey;
    /**
     * The JSON key total_url is read into statisticUrl.
     */
    @SerializedName("total_url")
    private String statisticUrl;
    private String click_callback_url;
    /**
     * Server-side time and zone; the client pair below are separate fields.
     */
    @SerializedName("time_stamp")
    private long serverTimeStamp;
    @SerializedName("time_zone")
    private int serverTimeZone;
    /**
     * Not annotated, so Gson matches the keys clientTimeStamp and clientTimeZone exactly;
     * otherwise they are set through setters.
     */
    private long clientTimeStamp;
    private int clientTimeZone;
    @SerializedName("batch_id")
    private long batchId;

    public String getUrl() {
        return url;
    }

    public long getServerTimeStamp() {
        return serverTimeStamp;
    }

    public int getServerTimeZone() {
        return serverTimeZone;
    }

    public long getClientTimeStamp() {
        return clientTimeStamp;
    }

    public int getClientTimeZone() {
        return clientTimeZone;
    }

    public long getBatchId() {
        return batchId;
    }

    public String getClick_callback_url() {
        return click_callback_url;
    }

    public String getStatisticUrl() {
        return statisticUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setServerTimeStamp(long serverTimeStamp) {
        this.serverTimeStamp = serverTimeStamp;
    }

    public void setServerTimeZone(int serverTimeZone) {
        this.serverTimeZone = serverTimeZone;
    }

    public void setClientTimeStamp(long clientTimeStamp) {
        this.clientTimeStamp = clientTimeStamp;
    }

    public void setClientTimeZone(int clientTimeZone) {
        this.clientTimeZone = clientTimeZone;
    }

    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }

    public void setClick_callback_url(String click_callback_url) {
        this.click_callback_url = click_callback_url;
    }

    public void setStatisticUrl(String statisticUrl) {
        this.statisticUrl = statisticUrl;
    }

    public String getPushKey() {
        return pushKey;
    }

    public void setPushKey(String pushKey) {
        this.pushKey = pushKey;
    }

    public String getBadge() {
        return badge;
    }

    public String getText() {
        return text;
    }

    /**
     * Returns the app_name string resource when title is null or empty; e.g. a payload with title
     * "" shows the app name.
     */
    public String getTitle() {
        return !TextUtils.isEmpty(title) ? title : MainApplication.getInstance().getString(R.string.app_name);
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Gson writes the serialized names (push_key, total_url and others) rather than the field
     * names, so the string parses back into PushMessage.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
