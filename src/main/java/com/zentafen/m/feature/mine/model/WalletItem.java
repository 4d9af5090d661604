/*
 * One wallet entry with a title, link, icon and the badge id it may show, read from badge_id.
 */
package com.zentafen.m.feature.mine.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WalletItem implements Serializable{


    private static final long serialVersionUID = -3526246574349302235L;

    public String title;
    public String link;
    public String icon;
    @SerializedName("badge_id")
    public String badgeId;
}
