/*
 * Row holder for one phone line in the call list. initViews looks up the views and sets a click
 * handler that passes the bound item to CSActionHelper.handleItemClick, which picks the dialog or
 * action; onBind then styles and fills the row for its current item, loading the icon through
 * Glide cropped to a circle.
 */
package com.zentafen.m.feature.mine.cs;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zentafen.m.R;
import com.calneno.common.widget.recyclerview.HolderLayout;
import com.calneno.common.widget.recyclerview.TalentSupportHolder;

import listener.ViewClickListener;

@HolderLayout(R.layout.item_customservice_phonecall)
public class CSPhoneCallHolder extends TalentSupportHolder<CSPhoneItem> {
    ImageView imageView;
    TextView titleView;
    TextView descView;
    private RequestOptions requestOptions;

    public CSPhoneCallHolder(View v) {
        super(v);
    }

    @Override
    public void initViews() {
        imageView = (ImageView) findView(R.id.imageIv);
        titleView = (TextView) findView(R.id.titleTv);
        descView = (TextView) findView(R.id.descTv);

        itemView.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                CSActionHelper.handleItemClick(data, v.getContext());
            }
        });

        // autoClone makes later changes to these options produce a copy instead of altering the
        // shared instance.
        requestOptions = RequestOptions.circleCropTransform().placeholder(R.drawable.ic_phone).autoClone();
    }

    @Override
    public void onBind() {
        // Adapter position 1 gets the top-item background; every other position gets the plain
        // one.
        if (getAdapterPosition() == 1) {
            itemView.setBackgroundResource(R.drawable.bg_common_item_top);
        } else {
            itemView.setBackgroundResource(R.drawable.bg_common_item);
        }

        // URLs containing "voip" get a blue title; other URLs, or a null one, use the default text
        // color.
        if (data.url != null && data.url.contains("voip")) {
            titleView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.zzc_blue_4e7cdd));
        } else {
            titleView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.textColor_28));
        }

        titleView.setText(data.title);
        descView.setText(data.content);

        Glide.with(itemView.getContext()).load(data.icon).apply(requestOptions).into(imageView);
    }
}
