/*
 * Gson-mapped profile of the signed-in member shown at the top of the mine screen, with each field
 * bound to its snake_case JSON key through SerializedName.
 */
package com.zentafen.m.feature.mine.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MemberInfo implements Serializable{

    private static final long serialVersionUID = 7073745233014136819L;

    @SerializedName("userid")
    public String userId;
    @SerializedName("nickname")
    public String nickName;
    @SerializedName("icon_url")
    public String iconUrl;
    @SerializedName("sub_title")
    public String subTitle;
    @SerializedName("profile_link")
    public String profileLink;
    @SerializedName("avatar_link")
    public String avatarLink;
}
