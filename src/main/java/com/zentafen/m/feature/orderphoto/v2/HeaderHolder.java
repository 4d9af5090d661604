/*
 * Sizes and fills the list header. The banner height follows the screen width, and the title is
 * pushed below the status bar and the top bar that lie over it. All sizing happens once in
 * initViews, and onBind only sets the two texts.
 */
package com.zentafen.m.feature.orderphoto.v2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import model.HeaderItem;

import com.zentafen.m.R;
import com.calneno.common.util.DensityUtils;
import com.calneno.common.util.ScreenUtil;
import com.calneno.common.util.statusbar.StatusBarUtils;
import com.calneno.common.widget.recyclerview.HolderLayout;
import com.calneno.common.widget.recyclerview.TalentSupportHolder;

@HolderLayout(R.layout.item_order_photo_main_header)
public class HeaderHolder extends TalentSupportHolder<HeaderItem> {

    private ConstraintLayout rootLayout;
    private TextView titleView;
    private TextView descView;

    public HeaderHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void initViews() {
        rootLayout = (ConstraintLayout) findView(R.id.layout_upload_main_root);
        // This keeps a 375:211 width-to-height ratio, using integer division. For example, a
        // 1080px-wide screen gives 1080 * 211 / 375 = 607px.
        int topHeight = ScreenUtil.getDisplayMetrics().widthPixels * 211 / 375;
        ViewGroup.LayoutParams layoutParams = rootLayout.getLayoutParams();
        layoutParams.height = topHeight;
        rootLayout.setLayoutParams(layoutParams);

        titleView = (TextView) findView(R.id.titleTv);
        ConstraintLayout.LayoutParams titleParams = (ConstraintLayout.LayoutParams) titleView.getLayoutParams();
        // The top margin is the status bar height plus the top bar height plus 15dp, so the title
        // clears both bars. The params object is changed in place without a setLayoutParams call,
        // so the new margin is picked up when the view is next laid out.
        titleParams.topMargin = StatusBarUtils.getStatusBarHeight(getContext()) + getContext().getResources().getDimensionPixelSize(R.dimen.app_topbar_height) + DensityUtils.dp2px(15);
        descView = (TextView) findView(R.id.descTv);
    }

    @Override
    public void onBind() {
        titleView.setText(data.subTitle);
        descView.setText(data.desc);
    }
}
