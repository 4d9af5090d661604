/*
 * Five state switches a host calls as a page starts loading, succeeds or fails.
 */
package org.apache.cordova.browser.ui;

/**
 * A page with loading, content and error states.
 */
public interface ILceView {

    void showLoadingView();

    void hideLoadingView();

    void showContentView();

    void hideContentView();

    void showErrorView();
}
