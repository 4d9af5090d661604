/*
 * Gson model of one targeting rule; AppSwitch.isOpen returns the switch state only when every
 * condition here matches the device.
 */
package com.zentafen.m.feature.swtich;

import java.io.Serializable;
import java.util.List;

/**
 * 单个switch规则
 */
public class SwitchRule implements Serializable {

    /**
     * Dot-separated numeric versions compared part by part; "xxx" as end means no limit.
     */
    private List<VersionRange> appVersions;// app版本
    /**
     * Matched exactly against ChannelUtil.getChannel(), or "all".
     */
    private List<String> channels;// 渠道
    private List<String> deviceType;// 机型：包括brand ProductModel，主板型号等，参见AppSwitch#hitDevices
    /**
     * Optional: null matches every muid. The bounds are integers from 0 to 100 with an exclusive
     * end, despite the VersionRange type.
     */
    private VersionRange muidModRange;// muid 数字hash取模后的范围
    /**
     * Android API levels, inclusive at both ends.
     */
    private List<VersionRange> sysVersions;// 系统版本号

    public List<VersionRange> getAppVersions() {
        return appVersions;
    }

    public List<String> getChannels() {
        return channels;
    }

    public List<String> getDeviceType() {
        return deviceType;
    }

    public VersionRange getMuidModRange() {
        return muidModRange;
    }

    public List<VersionRange> getSysVersions() {
        return sysVersions;
    }

    public void setAppVersions(List<VersionRange> appVersions) {
        this.appVersions = appVersions;
    }

    public void setChannels(List<String> channels) {
        this.channels = channels;
    }

    public void setDeviceType(List<String> deviceType) {
        this.deviceType = deviceType;
    }

    public void setMuidModRange(VersionRange muidModRange) {
        this.muidModRange = muidModRange;
    }

    public void setSysVersions(List<VersionRange> sysVersions) {
        this.sysVersions = sysVersions;
    }
}
