/*
 * Holds one share panel entry as public fields, plus the platform it maps to and the outcome of
 * sharing it. getState turns the numeric result into the string a page reads.
 */
package com.zentafen.m.feature.share;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * One entry of the share panel, and after a share its result code (ShareHelper's codes: 0
 * success, 1001 app not installed, 1002 cancelled, 1003 failed).
 */
public class ShareItem {
    private static final int NO_RESULT = -1;

    public int drawableId;
    public String name;
    public String actionId;
    /**
     * Icon URL given by the page; drawableId is shown when it is empty or fails to load.
     */
    public String icon;
    private SHARE_MEDIA media;
    /**
     * Starts at NO_RESULT, so getState returns an empty string until setResultCode is called.
     */
    private int resultCode = NO_RESULT;

    public SHARE_MEDIA getMedia() {
        return media;
    }

    public void setMedia(SHARE_MEDIA media) {
        this.media = media;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * The result as pages read it: "success", "cancel", "fail", or "" before any result.
     */
    public String getState() {
        // Any code other than -1, 0 or 1002 counts as a failure; for example, 1001 and 1003 both
        // give "fail".
        switch (resultCode) {
            case NO_RESULT:
                return "";
            case 0:
                return "success";
            case 1002:
                return "cancel";
            default:
                return "fail";
        }
    }
}
