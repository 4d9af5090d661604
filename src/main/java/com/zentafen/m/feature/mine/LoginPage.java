package com.zentafen.m.feature.mine;

import android.view.ViewGroup;

/**
 * description: 登录页面
 */
public interface LoginPage {

    /**
     * 初始化页面视图
     */
    void initView();

    /**
     * 页面显示时
     */
    void onPageShow();

    /**
     * 页面隐藏时
     */
    void onPageHide();

    /**
     * 页面
     * @param visible 是否显示
     */
    void onPageVisibilityChanged(boolean visible);

    /**
     * 返回容器
     * @return ViewGroup 容器
     */
    ViewGroup getLayout();
}
