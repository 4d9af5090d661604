/*
 * Row holder for the online-service entry in the call list. initViews finds the views and sets a
 * click handler that opens the item's URL through the router's default open; onBind shows the
 * title, the button text and a circular icon loaded with Glide.
 */
package com.zentafen.m.feature.mine.cs;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zentafen.m.R;
import com.zentafen.app.util.UrlRouter;
import com.calneno.common.widget.recyclerview.HolderLayout;
import com.calneno.common.widget.recyclerview.TalentSupportHolder;

import listener.ViewClickListener;
import com.calneno.common.util.ContextUtils;

@HolderLayout(R.layout.item_customservice_online)
public class CSPhoneOnlineHolder extends TalentSupportHolder<CSPhoneItem> {
    ImageView imageView;
    TextView titleView;
    TextView descView;
    private RequestOptions requestOptions;

    public CSPhoneOnlineHolder(View v) {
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
                // Both the click handler and onBind do nothing when no item is bound.
                if(data == null) {
                    return;
                }
                UrlRouter.openUrlDefault(
                        ContextUtils.getActivity(v.getContext()), data.url, false
                );
            }
        });

        requestOptions = RequestOptions.circleCropTransform().placeholder(R.drawable.mine_cs_dialog_online_ic).autoClone();
    }

    @Override
    public void onBind() {
        if(data == null) {
            return;
        }
        titleView.setText(data.title);
        // The description line shows btnText, which getAllLines fills with a default when it is
        // empty.
        descView.setText(data.btnText);
        Glide.with(itemView.getContext()).load(data.icon).apply(requestOptions).into(imageView);
    }
}
