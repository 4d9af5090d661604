package com.zentafen.m.feature.browser;

import org.apache.cordova.IMonitorJsInterface;

/**
 * description: js 接口
 */
public interface ZZCJavascriptInterface extends IMonitorJsInterface {

    /**
     * js回调
     */
    void onReceiveJavascriptValue(String callbackID, String jsonParams, String resultType);

    /**
     * readystate改变回掉
     */
    void onReadyStateChanged(String readyState, String url);

    /**
     * 获取用户位置
     */
    String getUserLocation();

    /**
     * 网络类型
     */
    int getNetworkType();

    /**
     * 网络是否可用
     */
    boolean networkIsAvailable();

    /**
     * 系统语言
     */
    String getSystemLanguage();

    /**
     * 刘海屏
     */
    int getNotchHeight();
}
