/*
 * Shows one URL in a Cordova web view inside a MultiBrowserActivity and ties that activity's top
 * bar alpha to the page's scroll position. newInstance packs the URL and the load flag into
 * arguments. onCreate reads them, onViewCreated inflates the web view into the container, and
 * onActivityCreated starts observing the activity-scoped BrowserModel and loads the page if asked
 * to. Top bar states posted to the model decide whether this fragment drives the bar: only a state
 * whose web view is this fragment's own is stored, and only then does scrolling change the alpha.
 */
package com.zentafen.m.feature.browser;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import cn.dreamtobe.kpswitch.widget.KPSwitchPanelLinearLayout;

import com.zentafen.m.R;
import com.zentafen.m.feature.topbar.SearchBarState;
import com.zentafen.app.util.ErrorLogger;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.statusbar.StatusBarUtils;

import org.apache.cordova.browser.ui.BaseAppWebFragment;
import org.apache.cordova.browser.ui.BrowserInfo;
import org.apache.cordova.browser.ui.XSystemWebView;
import org.apache.cordova.util.AppUrlUtils;

public class BrowserFragment extends BaseAppWebFragment<BrowserWebViewController> implements XSystemWebView.OnScrollChangeListener {

    protected ViewGroup container;
    protected KPSwitchPanelLinearLayout panelLayout;

    private MultiBrowserActivity activity;

    /**
     * Last top bar alpha computed for this page; it stays 1 until a matching top bar state
     * arrives.
     */
    private float scale = 1;
    /**
     * Set only when a posted state refers to this fragment's own web view; while it is null,
     * scrolling leaves the top bar alone.
     */
    private SearchBarState topbarState;
    private BrowserModel model;

    /**
     * Returns false when there are no arguments or reading them throws. onCreate then still calls
     * super.onCreate and backs out of the host.
     */
    protected boolean parseArguments(){

        try{
            boolean result = false;

            Bundle bundle = getArguments();
            if (bundle != null) {
                mUrl = bundle.getString("param_url");
                mBrowserInfo = new BrowserInfo(mUrl);
                // Keeps the current loadImmediately value when the key is absent.
                loadImmediately = bundle.getBoolean("param_load_immediately_after_inited", loadImmediately);
                result = true;
            }

            return result;

        } catch (Exception e){
            ErrorLogger.log(e);

            return false;
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_browser;
    }

    protected void initWebView(Bundle savedInstanceState) {
        // The view must be inflated into container, found in onViewCreated, before init runs and
        // before getWebView is used below.
        mCordovaController.inflateView(container, savedInstanceState);
        mCordovaController.setWebClientCallback(this);
        mCordovaController.init();

        mWebViewLoader.setUrl(mUrl);

        XSystemWebView webView = mCordovaController.getWebView();
        webView.setOnScrollChangeListener(this);
    }

    public boolean needsReload() {
        // A page already showing mUrl never needs a reload; otherwise the loader decides, and a
        // missing loader means no reload.
        if (AppUrlUtils.equalsUrl(mCordovaController.getWebView().getUrl(), mUrl))
            return false;

        return mWebViewLoader != null && mWebViewLoader.loadMust(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (parseArguments()) {

            super.onCreate(savedInstanceState);

        } else {
            super.onCreate(savedInstanceState);
            // activity is already set here, because onAttach runs before onCreate.
            activity.onBackPressed();
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Uses getViewLifecycleOwner, so it must run after the view exists, as it does here.
        observeModel();

        if (loadImmediately){
            load(true);
        }

    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        container = (ViewGroup)view.findViewById(R.id.common_framelayout_container);

        initWebView(savedInstanceState);

    }

    @Override
    public boolean onBackPressed() {

        // 如果面板可见，先隐藏
        if (panelLayout != null && panelLayout.getVisibility() == View.VISIBLE) {
            // Consuming the press keeps the page from navigating back while the panel is open; a
            // null panel falls through to the base handling.
            panelLayout.setVisibility(View.GONE);

            return true;
        }

        return super.onBackPressed();
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);

        activity.onReceivedTitle(view, title);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = (MultiBrowserActivity)activity;
    }

    private void observeModel(){
        // Scoped to the activity, so all fragments in the same host share one model and see the
        // same top bar state.
        model = ViewModelProviders.of(activity).get(BrowserModel.class);

        model.getTopbarData().observe(getViewLifecycleOwner(), state -> applyTopBarState(state));
    }

    private void applyTopBarState(SearchBarState state){

        if (state == null || state.getCordovaWebView() == null)
            return;

        View stateView = state.getCordovaWebView().getView();

        if (stateView == null || mCordovaController == null)
            return;

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)container.getLayoutParams();

        // The state belongs to another web view. If this fragment has no state of its own yet, the
        // container is pushed below the status bar and top bar; for example, 24px plus 48px gives
        // a 72px top margin.
        if (stateView != mCordovaController.getWebView()){

            if (topbarState == null)
                layoutParams.topMargin = StatusBarUtils.getStatusBarHeight(AppContextHolder.getContext()) + getResources().getDimensionPixelSize(R.dimen.app_topbar_height);

            return;
        }

        // reset
        layoutParams.topMargin = 0;
        XSystemWebView webView = mCordovaController.getWebView();
        state.setMaxAlpha(1);
        topbarState = state;
        // Computing from the current scrollY makes the bar match the page at once, without waiting
        // for the next scroll.
        scale = activity.computeTopbarAlpha(webView.getScrollY(), topbarState);
        webView.setOnScrollChangeListener(this);

        // 当前fragment可见时，设置标题栏透明度
        if (isPageVisible())
            activity.setTopbarAlpha(scale);
    }

    public static BrowserFragment newInstance(@NonNull String url, boolean loadImmediately){

        // TextUtils.isEmpty rejects both null and empty URLs.
        if (TextUtils.isEmpty(url))
            throw new IllegalArgumentException("Url cannot be empty!");

        BrowserFragment fragment = new BrowserFragment();

        Bundle arguments = new Bundle();
        arguments.putString("param_url", url);
        arguments.putBoolean("param_load_immediately_after_inited", loadImmediately);

        fragment.setArguments(arguments);

        return fragment;
    }

    @NonNull
    @Override
    public BrowserWebViewController createCordovaController() {
        return new BrowserWebViewController(activity);
    }

    @Override
    public void onScrollChange(XSystemWebView webView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Scrolls that happen before a matching state arrives are ignored.
        if (topbarState == null)
            return;

        scale = activity.computeTopbarAlpha(scrollY, topbarState);

        activity.setTopbarAlpha(scale);
    }

    public float getScale() {
        return scale;
    }
}
