/*
 * Carries one share request as plain public fields, with no checks or defaults. title, content,
 * img and url describe what is shared, while platforms, userName and path pick the panel's entries
 * and the mini program target.
 */
package com.zentafen.m.feature.share;

import java.util.List;

/**
 * The JSON a page passes to the "share" action.
 */
public class ShareRequest {
    public String title;
    public String content;
    /**
     * Image URL shown with the share (thumbnail of a web share, or the shared image).
     */
    public String img;
    public String url;
    /**
     * Action ids of the panel's default entries, e.g. ["wxsession","wxtimeline","copy"].
     */
    public List<String> platforms;
    public String drivingClubUrl;
    /**
     * WeChat mini program user name and page path, for the "miniProgram" action.
     */
    public String userName;
    public String path;
    public List<ActionItem> actionItems;
}
