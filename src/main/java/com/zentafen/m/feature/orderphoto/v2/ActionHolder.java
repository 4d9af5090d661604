/*
 * Shows one photo action as a grid tile with a name and a cover image, and opens the upload screen
 * for that action when tapped. The shared OrderPhotoViewModel comes from the host activity on the
 * first bind and supplies the order id for the upload intent. A tap does nothing until a bind has
 * set both the view model and the data.
 */
package com.zentafen.m.feature.orderphoto.v2;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import model.ActionItem;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.zentafen.m.R;
import com.zentafen.m.feature.orderphoto.v2.upload.OrderPhotoUploadActivity;
import com.calneno.common.util.ContextUtils;
import com.calneno.common.util.ActivityUtil;
import com.calneno.common.util.image.ImageLoader;
import com.calneno.common.widget.recyclerview.HolderLayout;
import com.calneno.common.widget.recyclerview.TalentSupportHolder;

@HolderLayout(R.layout.item_order_photo_main_action)
public class ActionHolder extends TalentSupportHolder<ActionItem> implements View.OnClickListener {

    private ImageView iconView;
    private TextView nameView;

    private OrderPhotoViewModel viewModel;

    public ActionHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void initViews() {
        iconView = (ImageView) findView(R.id.actionIv);
        nameView = (TextView) findView(R.id.actionTv);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onBind() {
        nameView.setText(data.actionName);
        // CENTER_INSIDE keeps the placeholder at its own size, and the listener switches to
        // CENTER_CROP only when the real image arrives. Holders are recycled, so resetting the
        // scale type on every bind stops a crop left from an earlier item from stretching the new
        // placeholder.
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        RequestOptions options = RequestOptions.placeholderOf(R.drawable.zzc_placeholder_src);
        RequestListener<Drawable> listener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Returning false from both callbacks leaves Glide's normal handling in place, so
                // Glide still puts the drawable into the view itself.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                return false;
            }
        };
        ImageLoader.loadWithOptions(iconView.getContext(), data.coverUrl, options).listener(listener).into(iconView);

        // The view model comes from the activity's ViewModel store, so it is the same instance
        // OrderPhotoMainActivity creates and gives orderId to.
        if (viewModel == null) {
            viewModel = ViewModelProviders.of(ContextUtils.getActivity(itemView.getContext())).get(OrderPhotoViewModel.class);
        }
    }

    @Override
    public void onClick(View v) {
        if (viewModel != null && data != null) {
            ComponentActivity activity = ContextUtils.getActivity(itemView.getContext());
            // Request code 1010 is the one OrderPhotoMainActivity checks in onActivityResult to
            // reload the home data after an upload returns RESULT_OK.
            activity.startActivityForResult(OrderPhotoUploadActivity.newIntent(activity, viewModel.orderId, data), 1010);
            ActivityUtil.applyOpenAnimation(activity);
        }
    }
}
