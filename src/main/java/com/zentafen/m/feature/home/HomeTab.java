/*
 * Wraps one integer tab type set at construction; the constants name the home, service, account
 * and more values.
 */
package com.zentafen.m.feature.home;

public class HomeTab {

    public static final int TAB_HOME = 0;
    public static final int TAB_SERVICE = 5;
    public static final int TAB_ACCOUNT = 6;

    public static final int TAB_MORE = 9;

    private int tabType;

    public HomeTab(int tabType) {
        this.tabType = tabType;
    }

    public int getTabType() {
        return tabType;
    }
}
