/*
 * Shows one sample image, given as a string, in a tile whose height comes from the screen width so
 * that two tiles fit side by side.
 */
package com.zentafen.m.feature.orderphoto.v2;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zentafen.m.R;
import com.calneno.common.util.image.ImageLoader;
import com.calneno.common.util.DensityUtils;
import com.calneno.common.util.ScreenUtil;
import com.calneno.common.widget.recyclerview.HolderLayout;
import com.calneno.common.widget.recyclerview.TalentSupportHolder;

@HolderLayout(R.layout.item_legend_sample)
public class LegendSampleHolder extends TalentSupportHolder<String> {

    ImageView sampleView;

    public LegendSampleHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void initViews() {
        sampleView = (ImageView) findView(R.id.iv_legend_sample);
        // Each tile is half of the screen width minus 58dp, and the height keeps a 158:95 ratio.
        // For example, a 1080px screen at density 3 gives (1080 − 174) / 2 = 453px wide and 453 *
        // 95 / 158 = 272px high.
        int itemWidth = (ScreenUtil.getDisplayMetrics().widthPixels - DensityUtils.dp2px(58)) / 2;
        int itemHeight = itemWidth * 95 / 158;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sampleView.getLayoutParams();
        params.height = itemHeight;
        sampleView.setLayoutParams(params);
    }

    @Override
    public void onBind() {
        ImageLoader.loadDefault(sampleView, data, DensityUtils.dp2px(4));
    }
}
