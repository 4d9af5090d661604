/*
 * Holds voice-call session state for the current account: call state, number and command, mute and
 * speaker flags, SDK-initialised flag, credentials, codec and start time. getInstance reads the
 * copy attached to the current Account and builds a fresh default one when none is attached. A
 * fresh object's changes are kept only once saveInstance attaches it. Account stores it in a
 * transient field, so Gson leaves it out of the account's JSON.
 */
package com.zentafen.m.feature.voip;

import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zentafen.m.common.MainApplication;

import java.io.Serializable;

public class VoipInfo implements Serializable {

    /**
     * Codes held in callState and compared by isIdle, isCalling and isActive; a new instance
     * starts at STATE_IDLE because an int field defaults to 0.
     */
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
    /** A call is placed and not answered yet; STATE_ACTIVE follows once it connects. */
    public static final int STATE_CALLING = 2;

    public static final String KEY_VOIP_INFO = "voip_info";
    public static final String CODEC_PCMA = "PCMA";
    public static final String CODEC_ILBC = "ILBC";

    private String callCommand;
    private String callNumber;
    private int callState;
    private boolean isDestoryActivity;
    private boolean isInitSDK;
    private boolean isMute;
    private boolean isSpeaker;
    private String account = "2005";
    private String password = "<VOIP_PASSWORD>";
    @Deprecated
    private String codec = CODEC_ILBC;
    private boolean isSpeakerEnable = true;
    /**
     * Start of the call in SystemClock.elapsedRealtime milliseconds; -1 means unset.
     */
    private long startTime = -1;

    /**
     * Returns the attached instance or an unattached default, so callers that change the default
     * must pass it to saveInstance before the next getInstance.
     */
    public static VoipInfo getInstance() {
        VoipInfo voipInfo = MainApplication.getInstance().getAccount().getVoipInfo();
        if (voipInfo == null) {
            voipInfo = new VoipInfo();
        }
        return voipInfo;
    }

    /**
     * Attaches the object in memory only; Account.save2SP writes nothing of it.
     */
    public static void saveInstance(VoipInfo voipInfo) {
        MainApplication.getInstance().getAccount().setVoipInfo(voipInfo);
    }

    public void setSpeakerEnable(boolean speakerEnable) {
        isSpeakerEnable = speakerEnable;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getAccount() {
        return account;
    }

    public String getCallCommand() {
        return callCommand;
    }

    public String getCallNumber() {
        return callNumber;
    }

    /**
     * Stamps the time on the first read while unset, so the first caller fixes the start; e.g.
     * with startTime -1 and the clock at 50000, this and every later call return 50000 until
     * setStartTime changes it.
     */
    public long getStartTime() {
        if (startTime < 0) {
            startTime = SystemClock.elapsedRealtime();
        }
        return startTime;
    }

    public String getCodec() {
        return TextUtils.isEmpty(codec) ? CODEC_ILBC : codec;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Returns the value without stamping it, so -1 still shows an unset start.
     */
    public long getRawStartTime() {
        return startTime;
    }

    public boolean isIdle() {
        return callState == STATE_IDLE;
    }

    /**
     * A call is under way: placed, ringing or connected.
     */
    public boolean isCalling() {
        return callState == STATE_CALLING || callState == STATE_ACTIVE;
    }

    public boolean isActive() {
        return callState == STATE_ACTIVE;
    }

    public boolean isDestroyActivity() {
        return isDestoryActivity;
    }

    public boolean isSdkInit() {
        return isInitSDK;
    }

    public boolean isMute() {
        return isMute;
    }

    public boolean isSpeaker() {
        return isSpeaker;
    }

    public boolean isSpeakerEnable() {
        return isSpeakerEnable;
    }

    /**
     * Null or empty input is ignored, so these setters can replace account, callNumber, codec and
     * password but never clear them.
     */
    public void setAccount(String account) {
        if (!TextUtils.isEmpty(account)) {
            this.account = account;
        }
    }

    /**
     * Unlike the other string setters, this accepts null or empty.
     */
    public void setCallCommand(String callCommand) {
        this.callCommand = callCommand;
    }

    public void setCallNumber(String callNumber) {
        if (!TextUtils.isEmpty(callNumber)) {
            this.callNumber = callNumber;
        }
    }

    public void setCallState(int callState) {
        this.callState = callState;
    }

    /**
     * Serialises the non-static, non-transient fields to JSON with a new Gson.
     */
    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public void setCodec(String codec) {
        if (!TextUtils.isEmpty(codec)) {
            this.codec = codec;
        }
    }

    public void setDestroyActivity(boolean destroyActivity) {
        isDestoryActivity = destroyActivity;
    }

    public void setSdkInit(boolean sdkInit) {
        isInitSDK = sdkInit;
    }

    public void setMute(boolean mute) {
        isMute = mute;
    }

    public void setPassword(String password) {
        if (!TextUtils.isEmpty(password)) {
            this.password = password;
        }
    }

    public void setSpeaker(boolean speaker) {
        isSpeaker = speaker;
    }
}
