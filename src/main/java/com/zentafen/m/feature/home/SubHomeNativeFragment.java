/*
 * Base for the native, non-web fragments under a home tab. It turns off the common app bar and
 * fades a caller-supplied top bar in as the content scrolls.
 */
package com.zentafen.m.feature.home;

import android.view.View;
import android.view.ViewGroup;

import com.zentafen.m.common.base.BaseAppFragment;
import com.zentafen.m.feature.topbar.SearchBarState;
import com.calneno.common.util.DensityUtils;

/**
 * SubHomeNativeFragment
 * 首页原生子页面基类，用于主Tab下非WebView的子Fragment。
 */
public abstract class SubHomeNativeFragment extends BaseAppFragment {

    public interface StringCallback2 {
        void accept(String accessToken);
    }

    @Override
    protected boolean onCreateCommonAppBar() {
        return false;
    }

    /**
     * Converts the config's start and end offsets from dp to px. Below the start offset the bar is
     * hidden with alpha 0. From the start offset on, alpha is (min(offset, end) − start) / (end −
     * start), capped at getMaxAlpha. Example: start 0, end 100, offset 50 gives 0.5. A null config
     * is replaced by a SearchBarState built from null.
     */
    public void applyScrollAlpha(float verticalOffset, ViewGroup topbarLayout, SearchBarState topBarConfig) {
        if (topBarConfig == null) {
            topBarConfig = new SearchBarState(null);
        }
        float startOffset = DensityUtils.dp2px(topBarConfig.getStartOffset());
        float endOffset = DensityUtils.dp2px(topBarConfig.getEndOffset());
        float diff = endOffset - startOffset;
        if (verticalOffset < startOffset) {
            topbarLayout.setVisibility(View.GONE);
            topbarLayout.setAlpha(0);
        } else {
            topbarLayout.setVisibility(View.VISIBLE);
            float clampedOffset = Math.min(verticalOffset, endOffset);
            float alpha = ((clampedOffset - startOffset) / diff);
            topbarLayout.setAlpha(alpha > topBarConfig.getMaxAlpha() ? topBarConfig.getMaxAlpha() : alpha);
        }
    }
}
