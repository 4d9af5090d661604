/*
 * Server answer to the IP area check; its region decides which login path WechatLoginViewModel
 * takes.
 */
package com.zentafen.m.feature.mine.model;

import java.io.Serializable;

public class RegionInfo implements Serializable {
    private static final String CHINA = "cn";
    private static final String FOREIGN = "foreign";
    private String region;

    /**
     * Compares case-insensitively, so "FOREIGN" counts; a null region gives false.
     */
    public boolean isForeign() {
        return FOREIGN.equalsIgnoreCase(region);
    }
}
