/*
 * Pair of title strings, a key and a value, set by the constructor and changeable through setters;
 * neither is checked.
 */
package com.zentafen.m.model;

public class MbrowerTitle {

    public MbrowerTitle(String titleKey, String titleValue) {
        this.titleKey = titleKey;
        this.titleValue = titleValue;
    }

    private String titleKey;

    private String titleValue;

    public String getTitleKey() {
        return titleKey;
    }

    public String getTitleValue() {
        return titleValue;
    }

    public void setTitleKey(String titleKey) {
        this.titleKey = titleKey;
    }

    public void setTitleValue(String titleValue) {
        this.titleValue = titleValue;
    }
}
