/*
 * Binds an InputMoreItem to a recycler row, showing its name and an icon. initViews looks up the
 * two views once, and onBind fills them from the current data item each time the row is bound.
 */
package com.zentafen.m.feature.browser.chat;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.zentafen.m.R;
import com.calneno.common.util.image.ImageLoader;
import com.calneno.common.widget.recyclerview.TalentSupportHolder;
import com.calneno.common.widget.recyclerview.HolderLayout;

@HolderLayout(R.layout.item_input_more)
public class InputMoreItemHolder extends TalentSupportHolder<InputMoreItem> {

    private ImageView iconView;
    private TextView nameView;

    public InputMoreItemHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void initViews() {
        iconView = (ImageView) findView(R.id.iconIv);
        nameView = (TextView) findView(R.id.nameTv);
    }

    @Override
    public void onBind() {
        nameView.setText(data.name);
        // A non-empty icon string is loaded through ImageLoader with iconResId as the placeholder.
        // Otherwise the local resource is shown directly.
        if(!TextUtils.isEmpty(data.icon)){
            ImageLoader.loadWithOptions(getContext(), data.icon, RequestOptions.placeholderOf(data.iconResId)).into(iconView);
        }else{
            if (data.iconResId != 0) {
                iconView.setImageResource(data.iconResId);
            } else {
                // With no icon string and a resource id of 0, the image is cleared, so a reused
                // row does not keep the previous item's icon.
                iconView.setImageDrawable(null);
            }
        }
    }
}
