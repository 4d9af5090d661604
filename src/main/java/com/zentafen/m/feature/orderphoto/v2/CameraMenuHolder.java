/*
 * Shows one camera menu entry as a label plus a flag, styled by three states: selected, unselected
 * with a photo taken, and unselected with no photo.
 */
package com.zentafen.m.feature.orderphoto.v2;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import model.CameraMenuItem;

import com.zentafen.m.R;
import com.zentafen.m.common.MainApplication;
import com.calneno.common.widget.recyclerview.HolderLayout;
import com.calneno.common.widget.recyclerview.TalentSupportHolder;

/**
 * 相机菜单
 */
@HolderLayout(R.layout.item_camera_menu)
public class CameraMenuHolder extends TalentSupportHolder<CameraMenuItem> {

    TextView descView;
    View flagView;

    public CameraMenuHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void initViews() {
        flagView = findView(R.id.flag_view);
        descView = (TextView) findView(R.id.tv_pic_desc);
    }

    @Override
    public void onBind() {
        descView.setText(data.name);
        // The selected state wins over the photo check, so a selected item stays white with the
        // flag shown even when photoPath is set. Unselected items use INVISIBLE rather than GONE,
        // so the flag keeps its space and the row does not shift. Their text is white at 0x66
        // alpha (about 40%) when photoPath is empty, and blue once a photo exists.
        if (data.selected) {  //视为已经选择状态
            flagView.setVisibility(View.VISIBLE);
            descView.setTextColor(0xFFFFFFFF);
        } else {
            flagView.setVisibility(View.INVISIBLE);
            if (TextUtils.isEmpty(data.photoPath)) {
                descView.setTextColor(0x66FFFFFF);
            } else {
                descView.setTextColor(ContextCompat.getColor(MainApplication.getInstance(), R.color.zzc_blue_2871f7));
            }
        }
    }
}
