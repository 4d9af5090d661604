/*
 * Serializable payload for the personal-center header. MineLoginHeaderHolder treats each of the
 * four blocks as optional and either hides or defaults its section when one is null.
 */
package com.zentafen.m.feature.mine.holder;

import com.zentafen.m.feature.mine.cs.CSHotlineInfo;
import com.zentafen.m.feature.mine.model.MemberInfo;
import com.zentafen.m.feature.mine.model.MonthlyInfo;
import com.zentafen.m.feature.mine.model.WalletInfo;

import java.io.Serializable;

/**
 * 个人中心 - 数据标记 - 头部数据
 */
public class MineLoginHeaderData implements Serializable {

    private static final long serialVersionUID = -8275953950472578830L;

    public MemberInfo member;
    public MonthlyInfo monthly;
    public WalletInfo wallet;

    public CSHotlineInfo service;

}
