/*
 * Gson model for the update check response, with the payload stored under one long JSON key. The
 * VersionConfig inside it holds the platform, channel and version to match against. It also holds
 * the download link, the remark text and the update rule that decides how the prompt behaves.
 */
package com.zentafen.m.feature.update;

import com.google.gson.annotations.SerializedName;
import com.zentafen.m.network.xapi.response.tantu.TantuResponse;

import java.io.Serializable;

public class UpdateInfoResponse implements Serializable {
    /**
     * This exact string must match the JSON field name the server sends, or updateData stays null.
     */
    public static final String CHECK_UPDATE_KEY = "middleware_group__Homepage_CheckUpdateInfo_v1_15";
    @SerializedName(CHECK_UPDATE_KEY)
    public TantuResponse.ResponseWrapper<UpdateData> updateData;

    public static class UpdateData implements Serializable {
        public VersionConfig versionConfig;
    }


    public static class VersionConfig implements Serializable{
        //基本信息
        public String title;//版本标题
        public String app_channel;//渠道
        public String space;//空间:（多环境）
        public String sys_type;//设备系统:android或iOS

        public String app_version;//版本号
        public String explain;//版本说明

        //升级配置
        public String app_link;//下载地址
        public String app_remark;//版本信息:描述信息
        public int openType;//跳转类型
        /**
         * UpdateDialog keeps itself open on 2, and UpdateManager presses back on dismissal for 2
         * and remembers shown versions only for 1.
         */
        public int rule;//升级规则:1可关闭（非强制更新），2强制更新
        public String env_flag;

    }
}
