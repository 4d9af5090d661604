/*
 * Builder collects optional loading and error views. createView then wraps the content in a
 * FrameLayout that stacks content, empty, error and loading views in that order, so later views
 * draw on top. The show and hide methods set VISIBLE or GONE and skip null views, so missing state
 * views are ignored. showLoadingView and showErrorView leave the content's visibility alone; only
 * showContentView hides every state view.
 */
package org.apache.cordova.tool;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

/**
 * Stacks a content view with optional loading, empty and error views in one frame and switches
 * between them. The content stays laid out under the loading view (a web view keeps loading).
 */
public class LoadingHelper {

    private final Activity activity;
    private final View loadingView;
    private final View errorView;
    private final View emptyView;
    private View contentView;

    private LoadingHelper(Builder builder) {
        activity = builder.activity;
        loadingView = builder.loadingView;
        errorView = builder.errorView;
        emptyView = builder.emptyView;
    }

    /**
     * The frame holding content and the state views; content starts shown, the others hidden.
     */
    public View createView(View content) {
        // Until createView runs, contentView is null, and the show and hide methods skip it.
        contentView = content;
        FrameLayout frame = new FrameLayout(activity);
        ViewGroup.LayoutParams match = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frame.addView(content, match);
        // The order sets the drawing order: the loading view, added last, covers the error and
        // empty views when several are visible.
        for (View state : new View[]{emptyView, errorView, loadingView}) {
            if (state != null) {
                // State views start hidden, so the frame first shows only the content.
                state.setVisibility(View.GONE);
                // Each state view gets its own copy of match rather than sharing one params
                // object.
                frame.addView(state, new ViewGroup.LayoutParams(match));
            }
        }
        return frame;
    }

    @Nullable
    public View getContentView() {
        return contentView;
    }

    @Nullable
    public View getEmptyView() {
        return emptyView;
    }

    @Nullable
    public View getErrorView() {
        return errorView;
    }

    @Nullable
    public View getLoadingView() {
        return loadingView;
    }

    private static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void showContentView() {
        setVisible(contentView, true);
        setVisible(loadingView, false);
        setVisible(errorView, false);
        setVisible(emptyView, false);
    }

    public void hideContentView() {
        setVisible(contentView, false);
    }

    public void showLoadingView() {
        setVisible(errorView, false);
        setVisible(emptyView, false);
        setVisible(loadingView, true);
    }

    public void hideLoadingView() {
        // Shows neither content nor error; the caller chooses the next state.
        setVisible(loadingView, false);
    }

    public void showErrorView() {
        setVisible(loadingView, false);
        setVisible(emptyView, false);
        setVisible(errorView, true);
    }


    public static class Builder {
        private final Activity activity;
        private View loadingView;
        private View errorView;
        private View emptyView;

        /**
         * The activity is the context for the FrameLayout that createView builds.
         */
        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setLoadingView(@Nullable View loadingView) {
            this.loadingView = loadingView;
            return this;
        }

        public Builder setErrorView(@Nullable View errorView) {
            this.errorView = errorView;
            return this;
        }

        public LoadingHelper create() {
            return new LoadingHelper(this);
        }
    }
}
