/*
 * Models one entry of a top bar menu, adding a type key, a title, a position and a public `from`
 * field on top of the inherited share content. Two items count as the same entry when their type
 * strings match, whatever their title, position or `from`.
 */
package com.zentafen.m.feature.topbar;

import android.text.TextUtils;

import com.zentafen.m.feature.share.ShareContent;

public class TopBarItem extends ShareContent {
    public static final String HOME = "home";//首页
    public static final String SHARE = "share";//分享
    public static final String MY_ORDER = "myOrder";//我的订单
    public static final String CONTACT_CS = "contactCS";//联系客服
    public static final String SYSTEM_MESSAGE = "systemMessage";//系统消息
    public static final String DELETE = "del"; //删除

    private String type;
    private String title;
    public String from;
    private int position;

    public TopBarItem() {
    }

    public int getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        TopBarItem that = (TopBarItem) obj;

        // TextUtils.equals treats two null types as equal, so two untyped items compare equal.
        return TextUtils.equals(this.getType(), that.getType());
    }

    public String getType() {
        return type;
    }

    @Override
    public int hashCode() {
        String type = getType();
        // A non-empty type gives a hash built from the type, e.g. "home" yields 6 *
        // "home".hashCode() + 6; a null or empty type falls back to the superclass hash.
        if (!TextUtils.isEmpty(type)) {
            return 6 * type.hashCode() + 6;
        }
        return super.hashCode();
    }

    public void setType(String type) {
        this.type = type;
    }

    public TopBarItem(String type) {
        this.type = type;
    }
}
