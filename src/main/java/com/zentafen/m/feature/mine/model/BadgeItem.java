/*
 * Gson-mapped record that ties a badge id from the JSON key badge_id to its Badge object.
 */
package com.zentafen.m.feature.mine.model;

import com.google.gson.annotations.SerializedName;
import com.zentafen.m.model.Badge;

import java.io.Serializable;

/**
 * Serializable so it can travel inside Android bundles or intents along with BadgeList.
 */
public class BadgeItem implements Serializable {

    private static final long serialVersionUID = -8425142510561803831L;

    @SerializedName("badge_id")
    public String badgeId;
    public Badge badge;

}
