/*
 * Gson model for one switch entry of the snapshot shown in the class comment. It holds the
 * switch's identity, server default and state, a muid whitelist, and a nested targeting tree.
 * AppSwitch.isOpen treats switchDefStatus and switchStatus as on only when they equal 1, checks
 * the whitelist, then descends apps, crc, platforms and Android to reach the SwitchRule list. Each
 * nested class mirrors one JSON object level, and each level is null when its key is missing.
 */
package com.zentafen.m.feature.swtich;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * 开关配置
 * 开关格式:
 *  {// 统一开关
 *   "version" : "00001",// 开关配置统一版本号
 *   "switchs" : {// 开关id -> 开关配置
 *     "20180926019" : {
 *       "switchId" : "20180926019",// 开关id
 *       "switchName" : "",// 开关名称
 *       "switchCode" : "",
 *       "switchDes": "",// 开关描述
 *       "switchDefState": 0,// 默认值 1-开 0-关
 *       "switchState": 1, // 开关值 1-开 0-关
 *       "whitelist" : [],// muid白名单，命中时直接返回开关值
 *       "apps" : {
 *           "crc" : {
 *               "platforms" : {
 *                   "Android" : {
 *                       "configs" : [{// 系统不同版本、渠道号、手机机型下的配置
 *                           "sysVersions" : [{// 系统版本 SDK_INT，区间[start,end]
 *                               "start" : "21",
 *                               "end" : "xxx"
 *                           }],
 *                           "appVersions" : [{// 应用版本，区间[start,end]
 *                               "start" : "2.4.2",
 *                               "end" : "xxx"
 *                           }],
 *                           "channels" : [// 应用渠道
 *                               "all"
 *                           ],
 *                           "deviceType": [// 机型
 *                               "all"
 *                           ],
 *                           "muidModRange": {// Math.abs(muid.hashCode()) % 100，区间[start,end)
 *                               "start": "0",
 *                               "end": "100"
 *                           }
 *                       }]
 *                   }
 *               }
 *           }
 *       }
 *     }
 *   }
 * }
 */
public class SwitchConfig implements Serializable {

    private AppsConfig apps;
    /**
     * switchCode, switchDesc, switchId and switchName survive parsing and re-serialization but are
     * not consulted by isOpen.
     */
    private String switchCode;
    /**
     * Read from the JSON key switchDefState; any value other than 1 means off, and a missing key
     * leaves 0.
     */
    @SerializedName("switchDefState")
    private int switchDefStatus;
    @SerializedName("switchDes")
    private String switchDesc;
    private String switchId;
    private String switchName;
    /**
     * Compared with switchDefStatus in isOpen; equal values skip the rule checks.
     */
    @SerializedName("switchState")
    private int switchStatus;
    /**
     * Matched against MuidUtil.getMuid() by exact string equality.
     */
    private List<String> whitelist;

    public AppsConfig getApps() {
        return apps;
    }

    public String getSwitchCode() {
        return switchCode;
    }

    public int getSwitchDefStatus() {
        return switchDefStatus;
    }

    public String getSwitchDesc() {
        return switchDesc;
    }

    public String getSwitchId() {
        return switchId;
    }

    public String getSwitchName() {
        return switchName;
    }

    public int getSwitchStatus() {
        return switchStatus;
    }

    public List<String> getWhitelist() {
        return whitelist;
    }

    public void setApps(AppsConfig apps) {
        this.apps = apps;
    }

    public void setSwitchCode(String switchCode) {
        this.switchCode = switchCode;
    }

    public void setSwitchDefStatus(int switchDefStatus) {
        this.switchDefStatus = switchDefStatus;
    }

    public void setSwitchDesc(String switchDesc) {
        this.switchDesc = switchDesc;
    }

    public void setSwitchId(String switchId) {
        this.switchId = switchId;
    }

    public void setSwitchName(String switchName) {
        this.switchName = switchName;
    }

    public void setSwitchStatus(int switchStatus) {
        this.switchStatus = switchStatus;
    }

    public void setWhitelist(List<String> whitelist) {
        this.whitelist = whitelist;
    }

    public static class AppsConfig implements Serializable {

        /**
         * Read from the JSON key "crc"; the only app entry isOpen reads.
         */
        private PlatformsConfig crc;

        public PlatformsConfig getCrc() {
            return crc;
        }

        public void setCrc(PlatformsConfig crc) {
            this.crc = crc;
        }

        public static class PlatformsConfig implements Serializable {

            /**
             * Read from the JSON key "platforms".
             */
            private AndroidConfig platforms;

            public AndroidConfig getPlatforms() {
                return platforms;
            }

            public void setPlatforms(AndroidConfig platforms) {
                this.platforms = platforms;
            }

            public static class AndroidConfig implements Serializable {

                // 字段名即JSON键名
                private ConfigList Android;

                /**
                 * Gson maps the key "Android" from the capitalized field name, not from this
                 * getter.
                 */
                public ConfigList getAndroid() {
                    return Android;
                }

                public void setAndroid(ConfigList android) {
                    Android = android;
                }

                public static class ConfigList implements Serializable{

                    /**
                     * Rules evaluated in order by isOpen; a null or empty list falls back to the
                     * server default.
                     */
                    private List<SwitchRule> configs;

                    public List<SwitchRule> getConfigs() {
                        return configs;
                    }

                    public void setConfigs(List<SwitchRule> configs) {
                        this.configs = configs;
                    }
                }


            }
        }
    }
}
