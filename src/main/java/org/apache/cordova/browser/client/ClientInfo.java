/*
 * Shared status holder that XWebViewClient, the bridge and WebClientCallback read and write; the
 * status is a single int, so H5Status values and the error marker compare by order.
 */
package org.apache.cordova.browser.client;

/**
 * What the web view clients know about the page now showing: how far it has loaded (an
 * H5Status value, or STATUS_ERROR after a failed load) and whether the page it opens should make
 * it reload when the user comes back.
 */
public class ClientInfo {

    /**
     * Below every H5Status value, so an errored page never counts as interactive.
     */
    public static final int STATUS_ERROR = -1;

    /** Set from the UI thread (clients) and the JavaScript bridge thread (readyState). */
    private volatile int webStatus = H5Status.LOADING.value;
    /**
     * Set by XWebViewClient when a new page it opens asks for this one to refresh.
     */
    private volatile boolean shouldRefreshPreviousPage;

    public int getWebStatus() {
        return webStatus;
    }

    /**
     * STATUS_ERROR or one of the H5Status values.
     */
    public void setWebStatus(int webStatus) {
        this.webStatus = webStatus;
    }

    /**
     * True once the document is interactive or complete: the page's scripts can be called.
     */
    public boolean canInteractive() {
        // Relies on H5Status order: INTERACTIVE (1) and COMPLETE (2) pass, LOADING (0) and
        // STATUS_ERROR (-1) do not.
        return webStatus >= H5Status.INTERACTIVE.value;
    }

    public boolean isComplete() {
        return webStatus == H5Status.COMPLETE.value;
    }

    public boolean isError() {
        return webStatus == STATUS_ERROR;
    }

    public boolean shouldRefreshPreviousPage() {
        return shouldRefreshPreviousPage;
    }

    public void setShouldRefreshPreviousPage(boolean shouldRefreshPreviousPage) {
        this.shouldRefreshPreviousPage = shouldRefreshPreviousPage;
    }
}
