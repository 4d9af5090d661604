package com.zentafen.m.feature.browser;

/**
 * Js回调
 */
public interface BrowserJavascriptInterface {
    /**
     * 注销登录
     */
    void LogOff();

    /**
     * 保存订单画面截图
     */
    void saveOrderPicture();

    /**
     * 显示信息对话框
     */
    void showMessageDialog(String title, String msg);


    /**
     * 设置浏览器页面标题
     */
    void setMBrowserTitle(String title);
}
