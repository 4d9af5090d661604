/*
 * Base page that wraps each content view in a common app bar and tracks whether, and how often,
 * the page has been resumed. All three setContentView forms keep one order: onBeforSetContentView,
 * then building the bar and calling onToolbarCreated, then setting the content, then
 * onAfterSetContentView. The title is copied into the bar when the bar is built and again on every
 * later title change. resumed and resumeCount feed isOnTop and isFirstResumed, and every onResume
 * ends with onPageResume.
 */
package com.calneno.common.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Base activity of the app's pages.
 * <p>
 * setContentView runs {@link #onBeforSetContentView()} first and {@link #onAfterSetContentView()}
 * last. When {@link #onCreateCommonAppBar()} is true the content is put below a common app bar
 * ({@link #appBarHelper}) and {@link #onToolbarCreated(Toolbar)} is called with its toolbar.
 * <p>
 * {@link #resumed} is true between onResume and onPause; every onResume reports
 * {@link #onPageResume(boolean)}, with true the first time.
 */
public abstract class AppActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Assigned only inside createAppBar, so it stays null before setContentView and for pages
     * whose onCreateCommonAppBar returns false; every use checks for null.
     */
    protected AppBarHelper appBarHelper;
    protected boolean resumed;
    /**
     * Counts the resumes of this instance; a recreated activity starts again from 0.
     */
    private int resumeCount;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Whether setContentView puts a common app bar above the content.
     */
    protected boolean onCreateCommonAppBar() {
        return true;
    }

    /**
     * Called once the common app bar exists, before the content view is set. The back button
     * finishes the page the way the back key does.
     */
    protected void onToolbarCreated(Toolbar toolbar) {
        // Null for pages without the common app bar.
        if (appBarHelper != null) {
            appBarHelper.setTitle(getTitle());
            appBarHelper.getToolbar().getBackView().setOnClickListener(v -> onBackPressed());
        }
    }

    @CallSuper
    protected void onBeforSetContentView() {
    }

    @CallSuper
    protected void onAfterSetContentView() {
    }

    @Override
    public void setContentView(int layoutResID) {
        onBeforSetContentView();
        if (onCreateCommonAppBar()) {
            // Inflated against a throwaway FrameLayout without attaching, so the root keeps its
            // layout_width and layout_height when it is wrapped.
            View content = LayoutInflater.from(this).inflate(layoutResID, new FrameLayout(this), false);
            super.setContentView(createAppBar(content));
        } else {
            super.setContentView(layoutResID);
        }
        onAfterSetContentView();
    }

    @Override
    public void setContentView(View view) {
        onBeforSetContentView();
        super.setContentView(onCreateCommonAppBar() ? createAppBar(view) : view);
        onAfterSetContentView();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        onBeforSetContentView();
        if (onCreateCommonAppBar()) {
            // The params are set on the view itself because wrap receives only the view.
            view.setLayoutParams(params);
            super.setContentView(createAppBar(view));
        } else {
            super.setContentView(view, params);
        }
        onAfterSetContentView();
    }

    private View createAppBar(View content) {
        // Assigned before onToolbarCreated so an override can already use appBarHelper.
        appBarHelper = new AppBarHelper(this);
        View root = appBarHelper.wrap(content);
        onToolbarCreated(appBarHelper.getToolbar());
        return root;
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Carries later title changes into the bar.
        if (appBarHelper != null) {
            appBarHelper.setTitle(title);
        }
    }

    @CallSuper
    @Override
    protected void onResume() {
        // Set before super.onResume, so isOnTop and isFirstResumed hold inside it too.
        resumed = true;
        resumeCount++;
        super.onResume();
        // Example: the first onResume makes resumeCount 1 and passes true; returning from another
        // page makes it 2 and passes false.
        onPageResume(isFirstResumed());
    }

    @CallSuper
    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    /**
     * Called from every onResume; firstInPage is true only for the first one of this page.
     */
    protected void onPageResume(boolean firstInPage) {
    }

    /**
     * True during (and after) the first resume of the page, until it is resumed again.
     */
    public boolean isFirstResumed() {
        return resumeCount == 1;
    }

    /**
     * True while this page is resumed, i.e. the one the user interacts with.
     */
    public boolean isOnTop() {
        // A finishing page counts as not on top even while it is still resumed.
        return resumed && !isFinishing();
    }

    @Override
    public void onClick(View v) {
    }
}
