/*
 * Fades a top bar in as a list scrolls, using views looked up under anchorView, or under the
 * activity when anchorView is null. Construction wires both back buttons to onBackPressed and
 * shows the transparent bar when one exists. It then makes the status bar transparent and sizes a
 * strip view to its height. When a RecyclerView is given, each scroll turns the vertical offset
 * into a 0–1 fraction with computeFraction, and applyAlpha uses it to cross-fade the opaque bar,
 * the transparent bar and the status bar strip and to switch the status bar icon mode.
 */
package com.zentafen.m.feature.orderphoto.v2;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zentafen.m.R;
import com.calneno.common.util.DensityUtils;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.statusbar.StatusBarUtils;

/**
 * 顶部渐变工具类
 */

public class TopBarScrollHelper implements View.OnClickListener {

    public boolean statusBarReady;
    public boolean statusBarDark;
    public Activity activity;
    public RecyclerView recyclerView;
    public View  anchorView;
    public View  statusBarView;
    public ViewGroup topBarLayout;
    public ViewGroup transparentTopBarLayout;
    public ImageView backButton;
    public ImageView transparentBackButton;

    private boolean lightTopBar; //  顶部栏是否亮色系

    public TopBarScrollHelper(@NonNull Activity activity, @Nullable View anchorView){
        this(activity, anchorView, null);
    }

    public TopBarScrollHelper(@NonNull Activity activity, @Nullable View anchorView, @Nullable RecyclerView recyclerView){
        this.activity = activity;
        this.anchorView = anchorView;
        this.recyclerView = recyclerView;
        initViews();
    }

    /**
     * Requires iv_back, topbarLayout and statusBarV to exist in the searched hierarchy; only the
     * transparent back button and transparent bar are optional.
     */
    private void initViews(){

        transparentBackButton = findView(R.id.iv_back_transparent);
        if (transparentBackButton != null) {
            transparentBackButton.setOnClickListener(this);
        }
        backButton = findView(R.id.iv_back);
        backButton.setOnClickListener(this);

        statusBarView = findView(R.id.statusBarV);

        topBarLayout = findView(R.id.topbarLayout);
        transparentTopBarLayout = findView(R.id.transparentTopbarLayout);
        if (transparentTopBarLayout != null) {
            topBarLayout.setVisibility(View.GONE);
            transparentTopBarLayout.setVisibility(View.VISIBLE);
        }else {
            topBarLayout.setVisibility(View.VISIBLE);
        }

        setupStatusBar();

        if(recyclerView!=null) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                private float lastOffset;

                @Override
                public void onScrolled(RecyclerView recyclerView,
                                       int dx, int dy) {
                    // Uses the absolute offset rather than dy, so the fade follows the list
                    // position even after jumps.
                    lastOffset = recyclerView.computeVerticalScrollOffset();
                    applyAlpha(computeFraction(lastOffset));
                }
            });
        }

    }

    /**
     * Offset in pixels where the fade starts; scrollRange is the absolute offset where it ends,
     * not a length added to the start.
     */
    float scrollStartOffset = 0;
    float scrollRange = DensityUtils.dp2px(50f);

    /**
     * Maps a scroll offset to a 0–1 alpha inside [scrollStartOffset, scrollRange]. For example,
     * with start 20 and range 120, offset 70 gives (70-20)/(120-20) = 0.5, offset 200 is clamped
     * to 120 and gives 1, and offset 10 gives 0.
     */
    public float computeFraction(float offset){
        float fraction;
        float range = scrollRange;
        float startOffset = scrollStartOffset;
        if (offset <= startOffset) {
            fraction = 0;
        } else {
            if (offset > range) {
                offset = range;
            }
            fraction = (offset - startOffset) / (range - startOffset);
            if (fraction > 1) {
                fraction = 1;
            }
        }
        return fraction;
    }


    private void setupStatusBar() {
        // statusBarReady must be set before updateStatusBarBackground, which returns early
        // otherwise.
        StatusBarUtils.setTransparentStatusBar(activity, null);
        statusBarReady = true;
        statusBarView.getLayoutParams().height = StatusBarUtils.getStatusBarHeight(AppContextHolder.getContext());
        updateStatusBarBackground();
        statusBarView.setAlpha(topBarLayout.getAlpha());
        statusBarView.setVisibility(View.VISIBLE);
    }

    /**
     * Only a ColorDrawable background is inspected; any other drawable is copied to the strip as
     * is. Light icon mode is requested when the bar colour passes the 165 lightness check or the
     * bar is fully transparent. When that call returns false and the bar is not light, the strip
     * gets a colour blended with blendColor(color, 70) instead.
     */
    private void updateStatusBarBackground() {
        if (!statusBarReady) return;
        Drawable drawable = topBarLayout.getBackground();
        if (drawable instanceof ColorDrawable) {
            int color = ((ColorDrawable) drawable).getColor();
            lightTopBar = StatusBarUtils.isLightColor(color, 165);
            statusBarDark = StatusBarUtils.setStatusBarLightMode(activity, lightTopBar || topBarLayout.getAlpha() <= 0.0f);
            if (!statusBarDark && !lightTopBar) {
                drawable = new ColorDrawable(StatusBarUtils.blendColor(color, 70));
            }
        }
        statusBarView.setBackground(drawable);
    }

    public <T extends View> T findView(@IdRes int id) {
        // Generic so callers get the view type they assign to without a cast.
        return anchorView == null ? activity.<T>findViewById(id) : anchorView.<T>findViewById(id);
    }

    public float getTopBarAlpha() {
        return topBarLayout.getAlpha();
    }

    public void setScrollRange(float scrollStartOffset, float scrollRange) {
        this.scrollStartOffset = scrollStartOffset;
        this.scrollRange = scrollRange;
    }

    /**
     * The exact comparisons with 0 and 1 match the clamped ends that computeFraction returns. The
     * getAlpha checks read the previous alpha because setAlpha runs at the end, so icon mode
     * switches back from light only when the bar was fully hidden before this call.
     */
    public void applyAlpha(float alpha) {
        if (alpha == 0) {
            topBarLayout.setVisibility(View.GONE);
            if (transparentTopBarLayout != null) transparentTopBarLayout.setVisibility(View.VISIBLE);
            if (!lightTopBar) StatusBarUtils.setStatusBarLightMode(activity, true);
        } else if (alpha == 1) {
            topBarLayout.setVisibility(View.VISIBLE);
            if (transparentTopBarLayout != null) transparentTopBarLayout.setVisibility(View.GONE);
            if (!lightTopBar && topBarLayout.getAlpha() == 0) {
                StatusBarUtils.setStatusBarLightMode(activity, false);
            }
        } else {
            topBarLayout.setVisibility(View.VISIBLE);
            if (transparentTopBarLayout != null) transparentTopBarLayout.setVisibility(View.VISIBLE);
            if (!lightTopBar) {
                if (topBarLayout.getAlpha() == 0) {
                    StatusBarUtils.setStatusBarLightMode(activity, false);
                }
            }
        }

        statusBarView.setAlpha(alpha);
        topBarLayout.setAlpha(alpha);
        // The transparent bar gets the complement, so at 0.3 the opaque bar is 0.3 and the
        // transparent one is 0.7.
        if (transparentTopBarLayout != null) transparentTopBarLayout.setAlpha(1 - alpha);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
            case R.id.iv_back_transparent:
                activity.onBackPressed();
                break;
        }
    }
}
