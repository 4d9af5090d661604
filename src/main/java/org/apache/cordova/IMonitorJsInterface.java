package org.apache.cordova;

/**
 * Page-load monitoring reports that the injected monitor script sends through the JavaScript bridge.
 */
public interface IMonitorJsInterface {

    /**
     * A resource or script of the page failed to load; error is the script's JSON report.
     */
    void onMonitorLoadError(String error);

    /**
     * Resource timing entries of the page, as the script's JSON report.
     */
    void onMonitorResourceTiming(String perf);
}
