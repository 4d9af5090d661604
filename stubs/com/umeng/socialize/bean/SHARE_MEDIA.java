/*
 * Stand-in for com.umeng.socialize.bean.SHARE_MEDIA of the Umeng share SDK (com.umeng.umsdk:share-core),
 * which is not served. Only the platforms the app uses, with the package of the app each needs.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN("com.tencent.mm"),
    WEIXIN_CIRCLE("com.tencent.mm"),
    SINA("com.sina.weibo");

    private final String appPackage;

    SHARE_MEDIA(String appPackage) {
        this.appPackage = appPackage;
    }

    /**
     * Package name of the platform's app.
     */
    public String getAppPackage() {
        return appPackage;
    }
}
