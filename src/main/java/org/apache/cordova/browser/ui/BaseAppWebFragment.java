/*
 * Drives one controller-backed web page through the fragment lifecycle. onAttach keeps the
 * activity, onCreate builds the controller and a WebViewHelper loader, and onActivityCreated hands
 * the loader the controller's web views. Lifecycle calls are forwarded to the controller, and
 * resume, pause and hide changes become "show" or "hide" events for the page's
 * VisibilityChangedPlugin. Page callbacks keep the loader's finished and error flags in step with
 * the controller's loading, content and error views, and each finished or failed load lets
 * WebViewLoaderQueue start its next URL. The fragment also listens on EventBus for scripts that
 * other pages send.
 */
package org.apache.cordova.browser.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.zentafen.m.model.PageCommunication;
import com.zentafen.m.model.VisibilityEvent;

import org.apache.cordova.browser.client.H5Status;
import org.apache.cordova.browser.client.IWebViewCallback;
import org.apache.cordova.browser.controller.BaseWebViewController;
import org.apache.cordova.plugin.VisibilityChangedPlugin;
import org.apache.cordova.plugin.base.BasePlugin;
import org.apache.cordova.tool.WebViewHelper;
import org.apache.cordova.tool.WebViewLoaderQueue;
import org.apache.cordova.util.JSUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A fragment showing one web page through a controller.
 *
 * <p>Subclasses give the layout and the controller, inflate the controller's view into their
 * layout in onViewCreated, set this fragment as its callback, init it and set the URL
 * (mWebViewLoader.setUrl or setUrl); the page then loads in onActivityCreated through load(true),
 * or later. The fragment passes its lifecycle to the controller, follows the page's load with the
 * controller's loading, content and error views, and tells the page when it is shown or hidden.
 */
public abstract class BaseAppWebFragment<C extends BaseWebViewController> extends BaseFragment
        implements IWebViewCallback, IControllerView, View.OnClickListener {

    /**
     * Set in onAttach; the cast throws ClassCastException when the host context is not a
     * FragmentActivity.
     */
    protected FragmentActivity mActivity;
    /**
     * Kept so that a URL set before onCreate, while the loader is still null, can be handed to the
     * loader once it exists.
     */
    protected String mUrl;
    protected BrowserInfo mBrowserInfo;
    /** Whether the page loads as soon as the fragment's activity is created. */
    protected boolean loadImmediately = true;
    /**
     * Created in onCreate. The lifecycle and page callbacks use it without null checks, so
     * createCordovaController must return a real controller.
     */
    protected C mCordovaController;
    /**
     * Also created in onCreate. Its URL, web views and finished/error flags back load() and the
     * EventBus handler.
     */
    protected WebViewHelper mWebViewLoader;
    /**
     * Passed to onPageResume and then cleared, so it is true only on the first resume.
     */
    private boolean firstResume = true;

    @LayoutRes
    protected abstract int getLayoutId();

    @NonNull
    public abstract C createCordovaController();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller is built and given its view first, before the loader and the EventBus
        // registration, because later calls and events use it.
        mCordovaController = createCordovaController();
        mCordovaController.setControllerView(this);
        mWebViewLoader = new WebViewHelper(mActivity, null);
        // Applies a URL stored by an earlier setUrl; with an empty URL the loader is left without
        // one.
        if (!TextUtils.isEmpty(mUrl)) {
            mWebViewLoader.setUrl(mUrl);
        }
        // EventBus throws when an object registers twice, so registration happens only when it has
        // not already been done.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The subclass has built and started the controller's web view in onViewCreated.
        mWebViewLoader.setWebView(mCordovaController.getWebView());
        mWebViewLoader.setCordovaWebView(mCordovaController.getCordovaWebView());
    }

    public C getCordovaController() {
        return mCordovaController;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
        // Before onCreate the loader is null, so the URL is only stored here and applied in
        // onCreate.
        if (mWebViewLoader != null) {
            mWebViewLoader.setUrl(url);
        }
    }

    /**
     * Loads the page; fromNet loads it again even if it already finished loading.
     */
    public void load(boolean fromNet) {
        // Throws NullPointerException if called before onCreate, because mWebViewLoader is still
        // null then.
        mWebViewLoader.load(fromNet);
    }

    @Nullable
    public View findViewById(int id) {
        // getView is null before onCreateView and after onDestroyView, so lookups then return null
        // instead of throwing.
        View view = getView();
        return view == null ? null : view.findViewById(id);
    }

    /**
     * The page's title, or null before it has one.
     */
    public CharSequence getPageTitle(Context context) {
        // Returns null while either the controller or its web view is missing.
        WebView webView = mCordovaController == null ? null : mCordovaController.getWebView();
        return webView == null ? null : webView.getTitle();
    }

    /**
     * true when the page went back (or a plugin took the key) and the host should stay.
     */
    public boolean onBackPressed() {
        // Returns false when there is no controller, so the host handles the back press itself.
        return mCordovaController != null && mCordovaController.onBackPressed();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onStart() {
        super.onStart();
        mCordovaController.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mCordovaController.onResume();
        // true is passed only on the first resume; every later resume passes false.
        mCordovaController.onPageResume(firstResume);
        firstResume = false;
        // A "show" goes out only when isPageVisible passes, so a hidden page, or one inside an
        // invisible parent, stays silent.
        if (isPageVisible()) {
            onVisibilityChanged(true);
        }
    }

    @Override
    public void onPause() {
        // The "hide" is sent before the controller's onPause runs.
        if (isPageVisible()) {
            onVisibilityChanged(false);
        }
        mCordovaController.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mCordovaController.onStop();
        super.onStop();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A hide or show while the fragment is not resumed sends nothing; the next onResume
        // reports the state through isPageVisible.
        if (isResumed()) {
            onVisibilityChanged(!hidden);
        }
    }

    @Override
    public void onDestroy() {
        // Stops page events first, then removes this fragment's loader from the shared queue, then
        // destroys the controller.
        EventBus.getDefault().unregister(this);
        WebViewLoaderQueue.getInstance().remove(mWebViewLoader);
        mCordovaController.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCordovaController.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The fragment's page was shown (true) or hidden (false) to the user.
     */
    public void onVisibilityChanged(boolean visibleToUser) {
        // true maps to "show" and false to "hide", the strings the page receives.
        onVisibilityChanged(visibleToUser ? "show" : "hide");
    }

    /**
     * Tells the page it is now "show"n or "hide"den, whatever the fragment's own state.
     */
    public void onVisibilityChanged(String state) {
        if (mCordovaController == null) {
            // Not created yet (an alert shown before its fragment was added): no page to tell.
            return;
        }
        // The plugin is looked up on each call; when the web view has none registered, the page
        // simply gets nothing.
        VisibilityChangedPlugin plugin = BasePlugin.getInstance(mCordovaController.getCordovaWebView(), VisibilityChangedPlugin.class);
        if (plugin != null) {
            plugin.onVisibilityChanged(new VisibilityEvent(state, null));
        }
    }

    /* ---------------------------------------------------------------- IWebViewCallback */

    @Override
    public void onPageStarted(WebView view, String url) {
        // Marks the load as unfinished, so onPageEvent holds back scripts until onPageFinished.
        mWebViewLoader.setLoadFinished(false);
        mCordovaController.showLoadingView();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        mWebViewLoader.setLoadFinished(true);
        // onPageFinished also runs after a failed load. The controller's client info tells whether
        // an error was seen, and only a clean load switches to the content view. For example, a
        // load that hit onReceivedError keeps its error view and only loses the loading view.
        if (!mCordovaController.getClientInfo().isError()) {
            mWebViewLoader.setError(false);
            mCordovaController.showContentView();
        }
        mCordovaController.hideLoadingView();
        // Every finished load, successful or not, lets the shared queue start its next pending
        // URL; onReceivedError does the same.
        WebViewLoaderQueue.getInstance().popAndLoadUrl();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        mWebViewLoader.setError(true);
        mCordovaController.showErrorView();
        WebViewLoaderQueue.getInstance().popAndLoadUrl();
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        mCordovaController.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReadyStateChanged(WebView view, String url, H5Status status) {
    }

    @Override
    public void onNewPage(WebView view, String url) {
        mCordovaController.onNewPage(view, url);
    }

    /**
     * Runs the script another page sent (action "base_pageCommunication") once this page has loaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageEvent(PageCommunication pageCommunication) {
        // Scripts that arrive while the page is still loading, or carry another action, are
        // dropped, not queued.
        if (TextUtils.equals(pageCommunication.getAction(), "base_pageCommunication")
                && mWebViewLoader.isLoadFinished() && mCordovaController.getWebView() != null) {
            JSUtils.loadJavascript(mCordovaController.getWebView(), pageCommunication.getJsContent());
        }
    }
}
