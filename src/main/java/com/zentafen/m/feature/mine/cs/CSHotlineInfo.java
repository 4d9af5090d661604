/*
 * Holds the online-service entry and the hotline entries, and flattens them into one list with the
 * online entry first for the call list dialog.
 */
package com.zentafen.m.feature.mine.cs;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CSHotlineInfo implements Serializable {
    public CSPhoneItem online;
    public List<CSPhoneItem> hotlines;

    /** 获取排好序的所有数据项目 */
    public List getAllLines() {
        List<CSPhoneItem> lines = new ArrayList<>();
        if(online != null) {
            // Flag 1 becomes the item type that CallListDialog maps to the online holder; the
            // stored item is changed in place, so repeated calls give the same result.
            online.flag = 1;
            if(TextUtils.isEmpty(online.btnText)) {
                online.btnText = "快速接入";
            }
            lines.add(online);
        }
        if(hotlines != null && hotlines.size() > 0) {
            lines.addAll(hotlines);
        }
        return lines;
    }

    public boolean hasLines() {
        return online != null || (hotlines != null && hotlines.size() > 0);
    }
}
