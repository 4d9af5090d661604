/*
 * Gives fragments a visibility test that combines their own added, hidden, resumed and
 * user-visible-hint state and their view's visibility with the same state of their parents. The
 * test walks up through BaseFragment parents.
 */
package org.apache.cordova.browser.ui;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * A fragment that knows whether its page is what the user sees.
 */
public abstract class BaseFragment extends Fragment {

    /** True once onHiddenChanged has run: the fragment is shown and hidden by its host. */
    protected boolean isHiddenChanged;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Set after the base call and never cleared, so it stays true from the first hide or show
        // on.
        isHiddenChanged = true;
    }

    /**
     * Resumed, not hidden, its view shown, and the same for a parent fragment.
     */
    public boolean isPageVisible() {
        if (!isAdded() || isHidden() || !isResumed() || !getUserVisibleHint()) {
            return false;
        }
        View view = getView();
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return false;
        }
        Fragment parent = getParentFragment();
        // A BaseFragment parent runs the full test, so nested pages count as visible only when
        // every level is. Any other parent is checked only for being resumed and not hidden.
        if (parent instanceof BaseFragment) {
            return ((BaseFragment) parent).isPageVisible();
        }
        return parent == null || (parent.isResumed() && !parent.isHidden());
    }
}
