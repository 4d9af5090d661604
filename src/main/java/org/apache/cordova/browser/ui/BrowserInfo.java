/*
 * Holds the URL a browser screen opened with; the field is final, so it is fixed after
 * construction.
 */
package org.apache.cordova.browser.ui;

/**
 * The page a browser screen was opened for.
 */
public class BrowserInfo {

    public final String url;

    public BrowserInfo(String url) {
        this.url = url;
    }
}
