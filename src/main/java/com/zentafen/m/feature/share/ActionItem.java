/*
 * Plain holder for one share panel entry. All three fields start null and nothing checks them.
 */
package com.zentafen.m.feature.share;

/**
 * A share panel entry a page asks for: actionId picks the action ("wxsession", "wxtimeline",
 * "copy", "suggestion", "miniProgram", "delete"), icon and name replace the built-in look.
 */
public class ActionItem {
    public String actionId;
    public String icon;
    public String name;
}
