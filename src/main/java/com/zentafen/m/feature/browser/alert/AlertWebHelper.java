/*
 * Shows a web alert over an activity by inflating a ViewStub container and placing a single
 * AlertWebFragment, found by its class-name tag, inside it. prepare decides whether the data or
 * the activity changed and hands showFragment to the UI thread, which hides the container and
 * loads the URL. showWhenReady later makes the container visible. needsReload and pendingShow
 * carry state between these steps.
 */
package com.zentafen.m.feature.browser.alert;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zentafen.m.R;
import com.calneno.common.tool.ThreadUtils;
import com.calneno.common.util.ContextUtils;

// 浮窗辅助类
public class AlertWebHelper {

    protected FragmentActivity activity;
    public AlertData alertData;
    protected View alertView;
    private AlertWebFragment alertFragment;

    public boolean needsReload;
    public boolean pendingShow;

    /**
     * Returns false, leaving Back to the activity, when there is no activity or the alert
     * container is not a visible ViewGroup. Otherwise the press is consumed.
     */
    public static boolean closeAlert(FragmentActivity activity) {
        if (activity == null)
            return false;
        View alertView = activity.findViewById(R.id.alertWebLayout);
        if (!(alertView instanceof ViewGroup) || alertView.getVisibility() != View.VISIBLE)
            return false;

        String tag = AlertWebFragment.class.getSimpleName();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment instanceof AlertWebFragment) {
            // Back goes through the alert page's history first, then closes the alert.
            if (!((AlertWebFragment) fragment).onBackPressed()) {
                ((AlertWebFragment) fragment).dismissAlert();
            }
        } else {
            alertView.setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * The view is cached per helper and cleared by prepare when the activity changes. A ViewStub
     * is inflated only once, and later calls return the inflated layout.
     */
    public View ensureAlertView() {
        if (alertView == null) {
            View stubView = activity.findViewById(R.id.alertWebLayout);
            // Remove ViewStub
            if (stubView instanceof ViewStub) {
                alertView = ((ViewStub) stubView).inflate();
            } else {
                alertView = stubView;
            }
        }
        return alertView;
    }

    /**
     * pendingShow is cleared at once even though the hiding goes through the UI thread, so any
     * show recorded before this call is dropped.
     */
    public void scheduleHide() {
        ThreadUtils.runOnUiThread(this::hideView);

        pendingShow = false;
    }

    private void hideView() {
        if (alertView == null) {
            return;
        }
        if (alertView.getVisibility() == View.VISIBLE) {

            alertView.setVisibility(View.INVISIBLE);

            // 更新Fragment可见状态
            if (alertFragment != null) {
                alertFragment.onVisibilityChanged("hide");
            }
        }
    }

    public boolean show(FragmentActivity activity) {
        return prepare(activity, alertData);
    }

    public boolean prepare(FragmentActivity activity, AlertData alertData) {
        if (alertData == null || !alertData.hasUrl() || !ContextUtils.isActivityAlive(activity))
            return false;

        // A new activity needs its own container and fragment, so the cached view is dropped and a
        // reload is forced.
        if (this.activity != activity) {
            this.alertView = null;
            this.needsReload = true;
            this.activity = activity;
        }

        // The comparison is by reference, so a new AlertData object with the same contents still
        // forces a reload.
        if (this.alertData != alertData) {
            this.needsReload = true;
            this.alertData = alertData;
        } else if (!needsReload) {
            // AlertData没更新且无需Reload页面，则不处理
            return false;
        }

        // 准备就绪，待UI线程显示
        ThreadUtils.runOnUiThread(this::showFragment);

        return true;
    }

    public void resumeShow() {
        // Replays a show requested through showWhenReady that neither showView nor scheduleHide
        // has cleared yet.
        showWhenReady(pendingShow);
    }

    public void showWhenReady(boolean shouldShow) {
        if (!shouldShow)
            return;

        // 记录浮窗显示状态
        pendingShow = true;

        ThreadUtils.runOnUiThread(this::showView);
    }

    private void showFragment() {
        View stubView = ensureAlertView();
        if (stubView == null)
            return;

        // 即将重新加载
        needsReload = false;

        // 页面重新加载，先隐藏浮窗
        scheduleHide();

        String tag = AlertWebFragment.class.getSimpleName();

        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);
        // An existing fragment, such as one the fragment manager rebuilt, is rebound to this
        // helper and given the URL. Otherwise a new fragment is added with
        // commitAllowingStateLoss, which lets the add go through even after the activity has saved
        // its state.
        if (fragment instanceof AlertWebFragment) {
            // 更新URL
            alertFragment = (AlertWebFragment) fragment;
            // 更新控制器
            alertFragment.alertController = this;
            alertFragment.loadAlertUrl(alertData.url);
        } else {
            alertFragment = new AlertWebFragment();
            alertFragment.alertController = this;
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(stubView.getId(), alertFragment, tag);
            ft.commitAllowingStateLoss();
        }
    }

    private void showView() {
        View stubView = ensureAlertView();
        if (stubView == null)
            return;

        if (stubView.getVisibility() != View.VISIBLE) {
            stubView.setVisibility(View.VISIBLE);
            // 更新Fragment可见状态
            if (alertFragment != null) {
                alertFragment.onVisibilityChanged("show");
            }
        }

        pendingShow = false;
    }

}
