package org.apache.cordova.browser.ui;

/**
 * Marks the fragment or activity that shows a controller's web view, so plugins of that web view
 * can reach their host (CordovaController.getControllerView()).
 */
public interface IControllerView {
}
