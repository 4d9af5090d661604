/*
 * Base for the app's pages: builds the view from a layout id, optionally under the shared app bar,
 * and keeps one flag of whether the user actually sees the page. The flag is recomputed on resume,
 * hidden changes and visible-hint changes, and cleared on pause. A hide or show also walks the
 * child fragments, because a child's answer depends on its parents. Only real changes of the flag
 * reach onPageResume or onPagePause, so a subclass gets exactly one call per transition.
 */
package com.calneno.common.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base fragment of the app's pages.
 * <p>
 * The view is inflated from {@link #getLayoutId()}, below a common app bar when
 * {@link #onCreateCommonAppBar()} is true. {@link #pageVisible} follows whether the user sees the
 * page: resumed, not hidden, visible hint set and every parent page visible; its changes are
 * reported through {@link #onPageResume()} and {@link #onPagePause()}.
 */
public abstract class AppFragment extends Fragment implements View.OnClickListener {

    /**
     * Set on attach and never cleared here; the back arrow and isTopVisible read it.
     */
    protected FragmentActivity activity;
    protected AppBarHelper appBarHelper;
    protected boolean viewCreated;
    /**
     * Last reported visibility. It starts false, so the first visible state calls onPageResume.
     */
    protected boolean pageVisible;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = requireActivity();
    }

    /**
     * The layout this page inflates; 0 for a page without a view.
     */
    protected int getLayoutId() {
        return 0;
    }

    protected boolean onCreateCommonAppBar() {
        return false;
    }

    /**
     * The back arrow of the common bar goes back through the activity; an override that skips
     * super loses this.
     */
    protected void onToolbarCreated(Toolbar toolbar) {
        if (appBarHelper != null) {
            appBarHelper.getToolbar().getBackView().setOnClickListener(v -> {
                if (activity != null) activity.onBackPressed();
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int layoutId = getLayoutId();
        // A zero id leaves view creation to Fragment's own onCreateView.
        if (layoutId == 0) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        // The container is passed only for its layout params, so wrap can keep the content's
        // margins.
        View content = inflater.inflate(layoutId, container, false);
        if (!onCreateCommonAppBar()) {
            return content;
        }
        appBarHelper = new AppBarHelper(inflater.getContext());
        View root = appBarHelper.wrap(content);
        // Runs after wrap, so the toolbar is already in the page's layout when subclasses set it
        // up.
        onToolbarCreated(appBarHelper.getToolbar());
        return root;
    }

    @CallSuper
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
    }

    @CallSuper
    @Override
    public void onDestroyView() {
        viewCreated = false;
        super.onDestroyView();
    }

    /**
     * Finds a view in this page's view; null before the view exists.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        View root = getView();
        return root == null ? null : (T) root.findViewById(id);
    }

    /**
     * Whether the page can be seen: added, not hidden, its visible hint set and each parent page
     * visible too. The view's visibility is not asked: on show the fragment manager makes the view
     * VISIBLE only after onHiddenChanged(false).
     */
    public boolean isPageVisible() {
        return isShownToUser();
    }

    private boolean isShownToUser() {
        // Each test alone hides the page; a call before the fragment is added returns false here.
        if (!isAdded() || isHidden() || !getUserVisibleHint()) {
            return false;
        }
        Fragment parent = getParentFragment();
        // An AppFragment parent asks its own parent in turn, so the check climbs the whole chain.
        // Any other kind of parent is judged only by its own hidden state and hint.
        if (parent instanceof AppFragment) {
            return ((AppFragment) parent).isPageVisible();
        }
        return parent == null || (!parent.isHidden() && parent.getUserVisibleHint());
    }

    /**
     * Visible and in front: resumed, page visible and the host activity on top.
     */
    public boolean isTopVisible() {
        if (!isResumed() || !isPageVisible()) {
            return false;
        }
        return !(activity instanceof AppActivity) || ((AppActivity) activity).isOnTop();
    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();
        updatePageVisible();
    }

    @CallSuper
    @Override
    public void onPause() {
        super.onPause();
        // Sets the flag directly instead of recomputing, so a paused page always reports not
        // visible.
        setPageVisible(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        updatePageVisible();
        // Children depend on this page's hidden state, so they and their descendants are
        // recomputed even though their own state did not change.
        updateChildPagesVisible();
    }

    private void updateChildPagesVisible() {
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (child instanceof AppFragment) {
                AppFragment page = (AppFragment) child;
                page.updatePageVisible();
                page.updateChildPagesVisible();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        updatePageVisible();
    }

    private void updatePageVisible() {
        // Showing a page while it is paused changes nothing until onResume recomputes.
        setPageVisible(isResumed() && isShownToUser());
    }

    private void setPageVisible(boolean visible) {
        // Repeated states are dropped, so onPageResume and onPagePause always alternate.
        if (pageVisible == visible) {
            return;
        }
        pageVisible = visible;
        if (visible) {
            onPageResume();
        } else {
            onPagePause();
        }
    }

    /**
     * A host that shows this page by other means than the fragment's own state (e.g. a tab bar)
     * forces it visible.
     */
    public void onForceResume() {
        // Bypasses the checks of isShownToUser. The next pause, resume, hidden change or hint
        // change recomputes the flag and may undo this.
        setPageVisible(true);
    }

    /**
     * A host that covers this page by other means than the fragment's own state forces it hidden.
     */
    public void onForcePause() {
        setPageVisible(false);
    }

    protected void onPageResume() {
    }

    protected void onPagePause() {
    }

    @Override
    public void onClick(View v) {
    }
}
