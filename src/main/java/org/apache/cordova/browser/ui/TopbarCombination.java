package org.apache.cordova.browser.ui;

/**
 * How a page's top bar is shown, from its URL flags (AppUrlUtils.topbarCombination).
 */
public class TopbarCombination {

    /** 0 shown (default), 1 removed, 2 hidden (transparent bar over the page). */
    public int visibility = 0;

    /** Where the web view starts: 0 at the top of the screen, 1 below the status bar, 2 below the top bar (default). */
    public int webViewStart = 2;
}
