/*
 * Shared base for home tab web fragments. It reads the url, web view id, page id, title and load
 * flag from the arguments, and creates a HomeWebViewController bound to that id. Subclasses set
 * container and call initCordova from onViewCreated. The page loads in onActivityCreated only when
 * loadImmediately is set. Each time the fragment is shown again, it reports the tab selection to
 * the page and posts a PageVisibilityEvent. The report goes through TabbarPlugin when present,
 * otherwise as an "app:tabBarClick" event. If the layout has a top bar, the bar is made taller by
 * the status bar height and shows the title. Clicking it either taps the web view or opens the
 * config url.
 */
package com.zentafen.m.feature.home;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zentafen.m.R;
import com.zentafen.m.feature.topbar.SearchBarState;
import com.zentafen.m.model.PageVisibilityEvent;
import com.zentafen.app.util.ErrorLogger;
import com.zentafen.app.util.H5EventUtils;
import com.zentafen.app.util.UrlRouter;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.ClickHelper;
import com.calneno.common.util.DensityUtils;
import com.calneno.common.util.statusbar.StatusBarUtils;

import org.apache.cordova.browser.ui.BaseAppWebFragment;
import org.apache.cordova.browser.ui.BrowserInfo;
import org.apache.cordova.browser.ui.XSystemWebView;
import org.apache.cordova.plugin.TabbarPlugin;
import org.apache.cordova.plugin.base.BasePlugin;
import org.apache.cordova.plugin.base.PluginResponse;
import org.apache.cordova.util.AppUrlUtils;
import org.greenrobot.eventbus.EventBus;

public abstract class SubHomeWebFragment extends BaseAppWebFragment<HomeWebViewController> implements XSystemWebView.OnScrollChangeListener{

    protected ViewGroup container;
    /**
     * Defaults to R.id.wv_home and is replaced only when the arguments contain "webview_id";
     * createCordovaController reads it.
     */
    protected int webViewId = R.id.wv_home;

    protected String pageId;
    protected String pageTitle;

    @Nullable
    protected ViewGroup topbarLayout;
    @Nullable
    protected TextView titleView;

    @Nullable
    protected SearchBarState topBarConfig;
    /**
     * Becomes true inside initCordova once the controller and loader are set up; isInitialized
     * reports it.
     */
    protected boolean initialized;

    @NonNull
    @Override
    public HomeWebViewController createCordovaController() {
        HomeWebViewController controller = new HomeWebViewController(mActivity);
        controller.setWebViewId(webViewId);
        return controller;
    }

    public String getPageId() {
        return pageId;
    }

    /**
     * Title precedence: a non-empty title from the top bar config, then the page_title argument,
     * then the base class title.
     */
    @Override
    public CharSequence getPageTitle(Context context) {
        if (topBarConfig != null && !TextUtils.isEmpty(topBarConfig.getTitle())) {
            return topBarConfig.getTitle();
        } else if (!TextUtils.isEmpty(pageTitle)) {
            return pageTitle;
        }
        return super.getPageTitle(context);
    }

    /**
     * Returns false when there are no arguments or reading them throws; the exception is logged.
     * loadImmediately keeps its current value when its key is absent.
     */
    protected boolean parseArguments() {
        try {
            Bundle arguments = getArguments();
            if (arguments != null) {
                mUrl = arguments.getString("param_url");
                mBrowserInfo = new BrowserInfo(mUrl);

                pageId = arguments.getString("page_id");
                pageTitle = arguments.getString("page_title");

                loadImmediately = arguments.getBoolean("param_load_immediately_after_inited", loadImmediately);
                if (arguments.containsKey("webview_id")) {
                    webViewId = arguments.getInt("webview_id", R.id.wv_home);
                }
                return true;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without usable arguments, super.onCreate still runs (the framework requires it), then
        // the fragment closes its host through a back press.
        if (!parseArguments()) {
            super.onCreate(savedInstanceState);
            mActivity.onBackPressed();
            return;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        topbarLayout = view.findViewById(R.id.topbarLayout);
        if (topbarLayout != null) {
            topbarLayout.setOnClickListener(this);
            int statusBarHeight = StatusBarUtils.getStatusBarHeight(AppContextHolder.getContext());
            // Adds the status bar height to the bar's current layout height, and requestLayout
            // applies the change.
            topbarLayout.getLayoutParams().height += statusBarHeight;
            topbarLayout.requestLayout();
        }
        titleView = view.findViewById(R.id.topbarTitleTv);
        if (titleView != null) {
            titleView.setText(getPageTitle(AppContextHolder.getContext()));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.topbarLayout) {
            String url = topBarConfig != null ? topBarConfig.getUrl() : null;
            // An empty or "#" url, or one equal to this page's own url, passes the click into the
            // web view. Any other url opens through the router with the flag set to true.
            if (TextUtils.isEmpty(url) || TextUtils.equals("#", url) || AppUrlUtils.equalsUrl(mUrl, url)) {
                if (mCordovaController != null) {
                    ClickHelper.clickWebView(mCordovaController.getWebView());
                }
            } else {
                UrlRouter.openUrlFlagged(getActivity(), url, true);
            }
        }
    }

    /**
     * container must already be set, since the controller inflates its view there before init.
     * After init, the url goes to the loader and this fragment becomes the scroll listener.
     */
    protected void initCordova(Bundle savedInstanceState) {
        mCordovaController.inflateView(container, savedInstanceState);
        mCordovaController.setWebClientCallback(this);
        mCordovaController.init();
        mWebViewLoader.setUrl(mUrl);
        initialized = true;

        mCordovaController.getWebView().setOnScrollChangeListener(this);
    }

    /**
     * 加载ReadyState变化(非加载中)时,是否触发页面刷新操作
     * @return true 刷新
     */
    protected boolean shouldRefreshOnReady() {
        return false;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads only when the arguments asked for it; otherwise this class does not start the
        // load.
        if (loadImmediately) {
            load(true);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the change to shown reports visibility; hiding does nothing here.
        if (!hidden) {
            notifyPageVisible();
        }
    }

    public boolean isLoadImmediately() {
        return loadImmediately;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns early with no event when there is no controller. The tab selection is sent only once
     * the page can interact, but the PageVisibilityEvent carrying this web view is posted either
     * way.
     */
    public void notifyPageVisible() {
        if (mCordovaController == null) {
            return;
        }
        if (mCordovaController.getClientInfo().canInteractive()) {
            TabbarPlugin tabbarPlugin = BasePlugin.getInstance(mCordovaController.getCordovaWebView(), TabbarPlugin.class);
            if (tabbarPlugin != null) {
                tabbarPlugin.onTabbarSelected(getPageId());
            } else {
                H5EventUtils.dispatchEvent(mCordovaController.getWebView(), "app:tabBarClick", PluginResponse.success(getPageId()).toString());
            }
        }
        PageVisibilityEvent event = new PageVisibilityEvent();
        event.setMainView(mCordovaController.getWebView());
        EventBus.getDefault().post(event);
    }

    @Override
    public void onNewPage(WebView view, String url) {
        // New page requests are opened through the router rather than inside this web view.
        UrlRouter.openUrl(getActivity(), url);
    }

    @Override
    public void onScrollChange(XSystemWebView view, int l, int t, int oldl, int oldt) {
    }

    /**
     * A config with empty text is ignored and the previous config stays. The title shown comes
     * from getTitle, not getText.
     */
    public void updateTopBarConfig(SearchBarState topBarConfig) {
        if (topBarConfig != null && !TextUtils.isEmpty(topBarConfig.getText())) {
            this.topBarConfig = topBarConfig;
            if (titleView != null) {
                titleView.setText(getPageTitle(AppContextHolder.getContext()));
            }
        }
    }

    /**
     * Does nothing when the bar is absent or the page title is empty; otherwise it uses the same
     * mapping as the native base. Example: start 20 px, end 120 px. An offset of 70 gives alpha
     * 0.5, capped by getMaxAlpha. An offset of 10 hides the bar.
     */
    protected void applyScrollAlpha(float verticalOffset, ViewGroup topbarLayout, SearchBarState topBarConfig) {
        if (topbarLayout != null) {
            if (!TextUtils.isEmpty(getPageTitle(AppContextHolder.getContext()))) {
                if (topBarConfig == null) {
                    topBarConfig = new SearchBarState(null);
                }
                float startOffset = DensityUtils.dp2px(topBarConfig.getStartOffset());
                float endOffset = DensityUtils.dp2px(topBarConfig.getEndOffset());
                float diff = endOffset - startOffset;

                if (verticalOffset < startOffset) {
                    topbarLayout.setVisibility(View.GONE);
                    topbarLayout.setAlpha(0);
                } else {
                    topbarLayout.setVisibility(View.VISIBLE);
                    float clampedOffset = Math.min(verticalOffset, endOffset);
                    float alpha = ((clampedOffset - startOffset) / diff);
                    topbarLayout.setAlpha(alpha > topBarConfig.getMaxAlpha() ? topBarConfig.getMaxAlpha() : alpha);
                }
            }
        }
    }
}
