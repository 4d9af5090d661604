/*
 * Hosts the web page of a home tab other than the first, using the shared SubHomeWebFragment flow
 * with its own layout. How visibility is judged depends on where it sits. Nested in a parent
 * fragment, it uses the base check. Placed directly in an activity, it counts as visible only
 * after its hidden state has changed. It also listens on the main thread for PageCommunication
 * events and runs their JavaScript in its web view.
 */
package com.zentafen.m.feature.home;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zentafen.m.R;
import com.zentafen.m.model.PageCommunication;

import org.apache.cordova.util.JSUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 其他Tab
 */
public class OtherHomeWebFragment extends SubHomeWebFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_web_home;
    }

    /**
     * Uses the same argument keys as IndexHomeWebFragment. An empty url throws
     * IllegalArgumentException.
     */
    public static OtherHomeWebFragment newInstance(@NonNull String url,
                                                   @IdRes int webViewId,
                                                   String pageId,
                                                   String pageTitle,
                                                   boolean loadImmediately) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("Url cannot be empty!");
        }
        OtherHomeWebFragment fragment = new OtherHomeWebFragment();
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
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // container is assigned before initCordova, which inflates the web view into it.
        container = view.findViewById(R.id.common_framelayout_container);
        initCordova(savedInstanceState);
    }

    @Override
    public boolean isPageVisible() {
        if (getParentFragment() != null) {
            // 作为Fragment嵌套内容使用
            return super.isPageVisible();
        }
        // 作为Activity入口的Fragment时,需经历过隐藏状态变化才视为可见
        return isHiddenChanged && super.isPageVisible();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageEvent(PageCommunication pageCommunication) {
        // Only the "base_pageCommunication" action is handled and other actions are ignored.
        // Nothing runs while the web view is null.
        if (TextUtils.equals(pageCommunication.getAction(), "base_pageCommunication")) {
            if (mCordovaController.getWebView() != null) {
                JSUtils.loadJavascript(mCordovaController.getWebView(), pageCommunication.getJsContent());
            }
        }
    }
}
