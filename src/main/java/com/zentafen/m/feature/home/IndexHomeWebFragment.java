/*
 * Hosts the first home tab's web page and, once the page is ready, runs a location check that can
 * show permission or GPS banners and reload the page. Three signals mean "ready": the page
 * finishing, progress reaching 90, or a non-loading ready state. The ready-state signal is posted
 * to the UI thread and handled 500 ms later. Every signal dismisses the activity's popup, but
 * pageReadyHandled lets the permission check run only once per fragment instance. Coming back from
 * the settings screen runs the check again with showToast true, which allows a reload once GPS
 * passes.
 */
package com.zentafen.m.feature.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.zentafen.m.R;
import com.zentafen.m.feature.location.LocationPermissionHelper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.browser.client.H5Status;

/**
 * 首页
 */
public class IndexHomeWebFragment extends SubHomeWebFragment {

    /**
     * Set by the first ready signal and never reset in this class, so later signals only dismiss
     * the popup.
     */
    private boolean pageReadyHandled = false;
    private ActivityResultLauncher<Intent> settingsLauncher;

    /**
     * Packs the arguments under the keys SubHomeWebFragment.parseArguments reads. An empty url
     * throws IllegalArgumentException.
     */
    public static IndexHomeWebFragment newInstance(@NonNull String url,
                                                   @IdRes int webViewId,
                                                   String pageId,
                                                   String pageTitle,
                                                   boolean loadImmediately) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("Url cannot be empty!");
        }
        IndexHomeWebFragment fragment = new IndexHomeWebFragment();
        Bundle bundle = new Bundle();
        bundle.putString("param_url", url);
        bundle.putInt("webview_id", webViewId);
        bundle.putString("page_id", pageId);
        bundle.putString("page_title", pageTitle);
        bundle.putBoolean("param_load_immediately_after_inited", loadImmediately);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_web_index;
    }

    @Override
    protected boolean shouldRefreshOnReady() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate because androidx requires result launchers to be registered
        // before the fragment starts. The launcher is passed to the GPS banner, and its result
        // comes back to onSettingsResult.
        settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onSettingsResult);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // container must be assigned before initCordova, which inflates the web view into it.
        container = view.findViewById(R.id.common_framelayout_container);
        initCordova(savedInstanceState);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        onPageReady();
    }

    @Override
    public void onProgressChanged(WebView webView, int newProgress) {
        super.onProgressChanged(webView, newProgress);
        if (newProgress >= 90) {
            onPageReady();
        }
    }

    @WorkerThread
    @Override
    public void onReadyStateChanged(WebView view, String url, H5Status status) {
        super.onReadyStateChanged(view, url, status);
        // This runs on a worker thread, so the delayed refresh is posted to the UI thread.
        // shouldRefreshOnReady always returns true in this class.
        if (shouldRefreshOnReady() && status != H5Status.LOADING) {
            mActivity.runOnUiThread(() -> scheduleRefresh(view));
        }
    }

    /**
     * Casts the host to HomeActivity, so the fragment must be attached to one. The location check
     * is skipped when the controller reports an error page.
     */
    private void onPageReady() {
        ((HomeActivity) mActivity).dismissPopup();
        if (!pageReadyHandled) {
            pageReadyHandled = true;
            if (mCordovaController != null && !mCordovaController.getClientInfo().isError()) {
                checkPermissionsAndReload(getView(), false);
            }
        }
    }

    private void scheduleRefresh(WebView view) {
        if(view != null) {
            (view).postDelayed(this::onPageReady, TimeUnit.MILLISECONDS.toMillis(500));
        }
    }
    
    /**
     * The GPS check runs only after the permission banner check returns true. On the page-ready
     * path showToast is false, so only banners can appear and nothing reloads. On the
     * settings-return path, a passing GPS check hides the banner and reloads.
     */
    private void checkPermissionsAndReload(View view, boolean showToast) {
        if (LocationPermissionHelper.checkLocationPermissionBanner(mActivity, view, permissions -> onPermissionsChecked(view, permissions))) {
            if (LocationPermissionHelper.checkGpsEnabledBanner(mActivity, view, settingsLauncher) && showToast) {
                hideNotificationAndReload();
            }
        }
    }
    
    /**
     * Callback from the permission banner. A null list does nothing; otherwise a passing GPS check
     * hides the banner and reloads.
     */
    private void onPermissionsChecked(View view, List permissions) {
        if (permissions != null) {
            if (LocationPermissionHelper.checkGpsEnabledBanner(mActivity, view, settingsLauncher)) {
                hideNotificationAndReload();
            }
        }
    }
    
    private void onSettingsResult(ActivityResult result) {
        View view = getView();
        checkPermissionsAndReload(view, true);
    }

    public void hideNotificationAndReload() {
        // The banner is hidden only when the view found is a ViewGroup; the reload still happens
        // whenever a controller exists.
        View notificationLayout = findViewById(R.id.permissionNotificationLayout);
        if (notificationLayout instanceof ViewGroup) {
            notificationLayout.setVisibility(View.GONE);
        }
        if (mCordovaController != null) {
            mCordovaController.reload();
        }
    }
}
