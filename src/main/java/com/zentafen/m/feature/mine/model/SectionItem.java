/*
 * One tappable row of the mine screen list: title, link, icon, subtitle, text beside the arrow,
 * and the badge id it may show.
 */
package com.zentafen.m.feature.mine.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SectionItem implements Serializable{

    private static final long serialVersionUID = -5312331986100337911L;

    public String title;
    public String link;
    public String icon;
    @SerializedName("sub_title")
    public String subTitle;
    @SerializedName("arrow_left_text")
    public String arrowLeftText;
    @SerializedName("badge_id")
    public String badgeId;
}
