/*
 * Serializable item that places the logout row in the personal-center list, carrying a title.
 */
package com.zentafen.m.feature.mine.holder;

import java.io.Serializable;

/**
 * 个人中心 - 数据标记 - 退出登录
 */
public class MineLoginExitData implements Serializable {
    private static final long serialVersionUID = -96748769727273216L;

    public String title;
}
