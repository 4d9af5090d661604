/*
 * Data for one customer-service line, used both as a list row and as the input of every dialog
 * here; it and its nested warning and action types are Serializable. flag also serves as the list
 * view type.
 */
package com.zentafen.m.feature.mine.cs;

import com.calneno.common.widget.recyclerview.ItemTypeProvider;

import java.io.Serializable;

/**
 * 客服 - 电话项目
 */
public class CSPhoneItem implements Serializable, ItemTypeProvider {
    public String title;
    public String url;
    public String icon;
    public String content;
    public int flag;
    public String btnText;

    /**
     * Marks a callback-booking entry, which CSActionHelper sends to booking instead of dialing.
     */
    public boolean _isCallback;

    /** 电话号码 - 是否忙线 */
    public int is_busy;
    /** busy信息提示 */
    public String busy_message;
    /** 预约回调 */
    public CSPhoneItem _bookCall;

    /** 回电 - 是否已经预约回调 */
    public int is_ordered;
    /** 回电 - 预约提示 */
    public String order_tip;

    /** 警告提示 */
    public Warning warning;

    /**
     * Returns flag, so an item with flag 1 is shown by the online holder that CallListDialog
     * registers for type 1.
     */
    @Override
    public int getItemType() {
        return flag;
    }

    public static class Warning implements Serializable {
        public String title;
        public String message;
        public Action negativeBtn;
        public Action positiveBtn;
    }

    public static class Action implements Serializable {
        public String text;
        public String url;
    }
}
