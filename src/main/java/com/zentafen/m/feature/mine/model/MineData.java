/*
 * Root response of the mine summary and mine data requests: member profile, wallet, monthly card,
 * customer service hotline and a list of section rows.
 */
package com.zentafen.m.feature.mine.model;

import com.zentafen.m.feature.mine.cs.CSHotlineInfo;

import java.io.Serializable;
import java.util.List;

public class MineData implements Serializable{

    private static final long serialVersionUID = 8524850362448026930L;

    public MemberInfo member;
    public WalletInfo wallet;
    public MonthlyInfo monthly;
    public CSHotlineInfo service;
    /**
     * May be null or empty; MineLoginViewModel then builds a list with no section rows.
     */
    public List<SectionItem> section;
}
