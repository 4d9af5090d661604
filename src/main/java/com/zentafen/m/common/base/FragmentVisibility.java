/*
 * Decides whether a fragment's page is visible and turns fragment visibility changes into
 * ScreenShotMonitor pause and resume calls. isFragmentPageVisible lets AppFragment and
 * BaseFragment answer for themselves; for other fragments it requires every ancestor fragment to
 * be visible and the fragment's own view to be shown. dispatchHiddenChanged passes a hidden change
 * on to non-hidden child fragments, telling them before the parent's monitor call on hide and
 * after it on show.
 */
package com.zentafen.m.common.base;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calneno.common.ui.AppActivity;
import com.calneno.common.ui.AppFragment;

import java.util.List;

import org.apache.cordova.browser.ui.BaseActivity;
import org.apache.cordova.browser.ui.BaseFragment;

import screenshot.ScreenShotMonitor;

/**
 * 需要自定义 BaseFragment
 */
public class FragmentVisibility {

    /**
     * The two custom base types decide through their own isPageVisible, so the parent-chain and
     * view checks below apply only to other fragments.
     */
    public static boolean isFragmentPageVisible(Fragment fragment) {
        if (fragment instanceof AppFragment) {
            return ((AppFragment) fragment).isPageVisible();
        }
        if (fragment instanceof BaseFragment) {
            return ((BaseFragment) fragment).isPageVisible();
        }

        // Recursion climbs the parent chain, so a fragment whose view is shown still returns false
        // when any ancestor is not visible.
        Fragment parentFragment = fragment.getParentFragment();
        if (parentFragment != null && !isFragmentPageVisible(parentFragment)) {
            return false;
        }

        return isViewShown(fragment);
    }

    public static boolean isResumedAndVisible(Fragment fragment) {
        return fragment.isResumed() && isFragmentPageVisible(fragment);
    }

    /**
     * All four must hold; getView is null before the view is created or after it is destroyed.
     */
    public static boolean isViewShown(Fragment fragment) {
        return fragment.isAdded()
                && !fragment.isHidden()
                && fragment.getView() != null
                && fragment.getView().getVisibility() == View.VISIBLE;
    }


    /**
     * {@code Fragment#onHiddenChanged} 需要调度孙子级别的 children
     */
    public static void dispatchHiddenChanged(Fragment fragment, boolean hidden) {
        // A fragment that is not added has no host to dispatch within, so nothing is called.
        if (!fragment.isAdded()) {
            return;
        }

        // While a host activity of either base type is not on top, neither children nor the
        // monitor are notified; hosts of other types pass this check.
        FragmentActivity activity = fragment.getActivity();
        if (activity instanceof AppActivity && !((AppActivity) activity).isOnTop()) {
            return;
        }
        if (activity instanceof BaseActivity && !((BaseActivity) activity).isOnTop()) {
            return;
        }

        List<Fragment> fragments = fragment.getChildFragmentManager().getFragments();
        // On hide, visible children are told first, so their pauses come before the parent's;
        // children already hidden are skipped.
        if (hidden && fragments != null) {
            for (Fragment f : fragments) {
                if (f != null && !f.isHidden()) {
                    f.onHiddenChanged(true);
                }
            }
        }

        if (fragment.getUserVisibleHint()) {//如果不在用户可见状态下就不用做了。不可见状态下也可能触发 onHiddenChanged
            if (hidden) {
                ScreenShotMonitor.getInstance().onFragmentPause(fragment);
            } else {
                ScreenShotMonitor.getInstance().onFragmentResume(fragment);
            }
        }

        // On show, children are told after the parent resumes, mirroring the hide order.
        if (!hidden && fragments != null) {
            for (Fragment f : fragments) {
                if (f != null && !f.isHidden()) {
                    f.onHiddenChanged(false);
                }
            }
        }
    }


    /**
     * A pause is reported only when the page counts as visible and the user-visible hint is set.
     */
    public static void notifyHidden(Fragment fragment) {
        if (isFragmentPageVisible(fragment) && fragment.getUserVisibleHint()) {
            ScreenShotMonitor.getInstance().onFragmentPause(fragment);
        }
    }


    public static void notifyShown(Fragment fragment) {
        if (isFragmentPageVisible(fragment) && fragment.getUserVisibleHint()) {
            ScreenShotMonitor.getInstance().onFragmentResume(fragment);
        }
    }

    /**
     * Unlike notifyHidden and notifyShown, only page visibility gates the call; the user-visible
     * hint is not checked.
     */
    public static void notifyVisibility(Fragment fragment, boolean visible) {
        if (!isFragmentPageVisible(fragment)) {
            return;
        }

        if (visible) {
            ScreenShotMonitor.getInstance().onFragmentResume(fragment);
        } else {
            ScreenShotMonitor.getInstance().onFragmentPause(fragment);
        }
    }

}
