/*
 * Stand-in for com.umeng.socialize.media.UMWeb of the Umeng share SDK (not served): a web page to
 * share.
 */
package com.umeng.socialize.media;

public class UMWeb extends BaseMediaObject {
    private final String url;

    public UMWeb(String url) {
        this.url = url;
    }
}
