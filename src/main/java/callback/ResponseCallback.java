/*
 * Drives a page's loading view around a z-API call: onCallStart shows it, and both the response
 * and the failure paths end in onFinish, which hides it. Success is code 0. Other codes toast the
 * server's message and transport failures toast a fixed string, unless useDefaultHandling returns
 * false.
 */
package callback;

import com.calneno.common.util.ToastUtil;
import com.zentafen.m.R;
import com.zentafen.m.network.xapi.response.Response;
import com.zentafen.m.network.zapi.ZCallback;

import loading.LoadingHelper;

/**
 * Result of a z-API call for a page: the loading helper (may be null) shows loading while the call
 * runs; onSuccess gets the data when the answer's code is 0; with default handling a failure is
 * shown as a toast; onFinish comes last in every case.
 */
public abstract class ResponseCallback<T> implements ZCallback<T> {

    private final LoadingHelper loadingHelper;

    public ResponseCallback(LoadingHelper loadingHelper) {
        this.loadingHelper = loadingHelper;
    }

    /** False to handle failures yourself (no toast). */
    public boolean useDefaultHandling() {
        return true;
    }

    public abstract void onSuccess(T data);

    /**
     * Runs last on both paths; an override must call super or the loading view stays shown.
     */
    public void onFinish() {
        if (loadingHelper != null) {
            loadingHelper.hideLoadingView();
        }
    }

    @Override
    public void onCallStart() {
        if (loadingHelper != null) {
            loadingHelper.showLoadingView();
        }
    }

    @Override
    public void onCallResponse(Response<T> response) {
        if (response.getCode() == 0) {
            onSuccess(response.getData());
        } else if (useDefaultHandling()) {
            ToastUtil.show(response.getMessage());
        }
        onFinish();
    }

    @Override
    public void onCallFailure(Throwable t) {
        if (useDefaultHandling()) {
            ToastUtil.show(R.string.net_request_failed);
        }
        onFinish();
    }
}
