/*
 * Adds a loading/content/error state layer, a pull-to-refresh hook and a thin horizontal progress
 * bar on top of the web view controller. onCreateView wraps the subclass's content view in a
 * LoadingHelper together with a loading view and an error view, and the show/hide methods forward
 * to that helper while also resetting the progress bar and the refresh spinner. The progress bar's
 * enabled flag works as a gate: loadUrl, reload and showLoadingView set it, and onProgressChanged
 * clears it when the final fade starts, so progress callbacks after that are ignored until the
 * next load. The bar and the refresh layout may be null, and every use checks for that.
 */
package org.apache.cordova.browser.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.apache.cordova.browser.ui.ILceView;
import org.apache.cordova.ex.R;
import org.apache.cordova.tool.LoadingHelper;

public abstract class LCEWebViewController extends WebViewController implements ILceView, SwipeRefreshLayout.OnRefreshListener {

    protected static final String TAG = "LCEWebViewController";
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Driven by onProgressChanged; its enabled state doubles as the flag that says a load is being
     * tracked.
     */
    protected ProgressBar mHorizontalPb;
    /**
     * Built in onCreateView and null before that, so until the view exists the view getters return
     * null and the show/hide calls do nothing.
     */
    protected LoadingHelper mLoadingHelper;

    public LCEWebViewController(@NonNull Activity activity) {
        super(activity);
    }

    /**
     * Supplies the page view that LoadingHelper shows in its content state; called once for each
     * onCreateView.
     */
    protected abstract View createContentView();

    protected View createErrorView() {
        View view = View.inflate(mActivity, R.layout.view_error, null);
        view.findViewById(R.id.error_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The retry button goes through this class's reload, which also re-arms
                        // the progress bar.
                        reload();
                    }
                }
        );

        return view;
    }

    protected View createLoadingView() {
        return View.inflate(mActivity, R.layout.view_loading, null);
    }

    public View getContentView() {
        if (mLoadingHelper != null) return mLoadingHelper.getContentView();
        return null;
    }

    public View getEmptyView() {
        if (mLoadingHelper != null) return mLoadingHelper.getEmptyView();
        return null;
    }

    public View getErrorView() {
        if (mLoadingHelper != null) return mLoadingHelper.getErrorView();
        return null;
    }

    public View getLoadingView() {
        if (mLoadingHelper != null) return mLoadingHelper.getLoadingView();
        return null;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    @Override
    public void hideContentView() {
        if (mLoadingHelper != null) mLoadingHelper.hideContentView();
    }

    @Override
    public void hideLoadingView() {
        if (mLoadingHelper != null) mLoadingHelper.hideLoadingView();
        // Stops the pull-to-refresh spinner once loading ends so it does not keep spinning over
        // the content.
        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void loadUrl(String url) {
        // Re-enables the bar so onProgressChanged tracks this load even after a previous fade
        // disabled it.
        if (mHorizontalPb != null) mHorizontalPb.setEnabled(true);
        super.loadUrl(url);
    }

    @NonNull
    @Override
    protected View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = createContentView();
        mLoadingHelper = new LoadingHelper.Builder(mActivity)
                .setLoadingView(createLoadingView())
                .setErrorView(createErrorView())
                .create();
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The helper's wrapper view fills the container, and the container itself is returned as
        // the root view.
        container.addView(mLoadingHelper.createView(contentView), lp);
        return container;
    }

    public void onProgressChanged(WebView view, int newProgress) {
        if (mHorizontalPb != null && mHorizontalPb.isEnabled()) {
            // Progress never drops below 20 or below what the bar already shows, so the bar starts
            // visibly and never moves backwards; for example, newProgress 5 with the bar at 0
            // gives 20, and newProgress 40 with the bar at 60 stays at 60.
            int progress = Math.max(Math.max(newProgress, 20), mHorizontalPb.getProgress());
            if (progress != 100) {
                mHorizontalPb.setProgress(progress);
                mHorizontalPb.setAlpha(1);
                mHorizontalPb.setVisibility(View.VISIBLE);
            } else {
                float alpha = mHorizontalPb.getAlpha();
                // The fade starts only from a fully opaque, visible bar, so repeated 100 callbacks
                // do not start a second animation.
                if (alpha == 1f && mHorizontalPb.getVisibility() == View.VISIBLE) {
                    mHorizontalPb.setProgress(progress);
                    // Disabling here turns later progress callbacks into no-ops until loadUrl,
                    // reload or showLoadingView enables the bar again.
                    mHorizontalPb.setEnabled(false);
                    ObjectAnimator anim = ObjectAnimator.ofFloat(mHorizontalPb,
                            "alpha",
                            alpha,
                            0f)
                            .setDuration(500);
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // After the half-second fade the bar is hidden and reset to opaque
                            // with zero progress, ready for the next load.
                            mHorizontalPb.setVisibility(View.GONE);
                            mHorizontalPb.setAlpha(1f);
                            mHorizontalPb.setProgress(0);
                        }
                    });
                    anim.start();

                }
            }
        }
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        // If the page is already interactive, the error is reported as a finished page instead,
        // and the web status is left unchanged.
        if (getClientInfo().canInteractive()) {
            if (mWebClientCallback != null) {
                mWebClientCallback.onPageFinished(mWebView, failingUrl);
            }
            return;
        }

        // Marks the page as failed before the callback or the base handler reacts to the error.
        getClientInfo().setWebStatus(-1);

        if (mWebClientCallback != null) {
            mWebClientCallback.onReceivedError(mWebView, errorCode, description, failingUrl);
        } else {
            super.onReceivedError(errorCode, description, failingUrl);
        }
    }

    @Override
    public void onRefresh() {
        reload();
        if (mSwipeRefreshLayout != null) {
            // The spinner is cleared after two seconds whether or not the reload has finished;
            // hideLoadingView and showErrorView may clear it sooner.
            mSwipeRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }, 2000);
        }
    }

    @Override
    public void reload() {
        if (mHorizontalPb != null) mHorizontalPb.setEnabled(true);
        super.reload();
    }

    @Override
    public void showContentView() {
        if (mLoadingHelper != null) mLoadingHelper.showContentView();
    }

    @Override
    public void showErrorView() {
        if (mLoadingHelper != null) mLoadingHelper.showErrorView();
        if (mHorizontalPb != null) {
            // The bar is hidden and zeroed directly, without the fade, so it does not stay on
            // screen over the error view.
            mHorizontalPb.setVisibility(View.GONE);
            mHorizontalPb.setProgress(0);
        }
        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void showLoadingView() {
        if (mHorizontalPb != null) mHorizontalPb.setEnabled(true);
        if (mLoadingHelper != null) mLoadingHelper.showLoadingView();
    }
}
