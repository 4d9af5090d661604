package org.apache.cordova.browser.ui;

/**
 * Base of activities that show web pages through a controller: UrlRouter treats them, like
 * ZZCCordovaActivity, as web pages that can take a pending link.
 */
public abstract class BaseAppWebActivity extends BaseActivity implements IControllerView {
}
