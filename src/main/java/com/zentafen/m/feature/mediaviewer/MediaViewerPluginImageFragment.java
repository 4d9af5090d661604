/*
 * Shows one image from a MediaViewerItem in a zoomable PhotoView, loading the cover URL with Glide
 * at screen size while a progress bar is visible. newInstance puts the item into the fragment
 * arguments, and onActivityCreated reads it back after onCreateView has inflated rootView, so that
 * order is required. When the item has metadata, a stub panel is filled with shot time, address,
 * coordinates and name, and the photo gets a long-press menu and a tap that fades the panel in or
 * out; otherwise the description text is shown. Menu choices and clicks go to an optional
 * Listener, which can also replace the built-in menu entirely.
 */
package com.zentafen.m.feature.mediaviewer;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zentafen.m.R;
import com.zentafen.m.view.dialog.MenuDialog;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.ClipboardUtils;
import com.calneno.common.util.ScreenUtil;
import com.calneno.common.util.ToastUtil;
import com.calneno.common.util.image.ImageUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import uk.co.senab.photoview.PhotoView;

/**
 * Description ： Fragment - 图片
 */
public class MediaViewerPluginImageFragment extends Fragment implements View.OnClickListener {


    /**
     * Bundle key under which newInstance stores the item and readArguments reads it back.
     */
    private static final String DATA_KEY = "data";
    // -------- body ----------
    private Context context;
    private View rootView;
    private TextView descView;
    private ProgressBar loadingView;
    private PhotoView photoView;
    /**
     * Later methods dereference this without checks, so the fragment must be created through
     * newInstance with a non-null item.
     */
    private MediaViewerItem mediaItem;

    // -------- listener ----------
    private MediaViewerPluginImageFragment.Listener listener;

    /**
     * 显示已经删除的toast
     */
    private void showDeletedToast() {
        ToastUtil.show(R.string.media_viewer_deleted_img);
    }


    /**
     * Leaves mediaItem unchanged when there are no arguments or they hold something other than a
     * MediaViewerItem.
     */
    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments == null) return;
        Serializable s = arguments.getSerializable(DATA_KEY);
        if (s instanceof MediaViewerItem) mediaItem = (MediaViewerItem) s;

    }

    /**
     * Returns true so the long press is consumed and the view's default long-click handling does
     * not run.
     */
    private boolean onPhotoLongPress(View view) {
        showMoreDialog();
        return true;
    }

    /**
     * Toggles the metadata panel. A tap while its alpha is strictly between 0 and 1 is ignored, so
     * a running fade is never restarted. A visible panel (alpha 1) fades 1 to 0 and FadeListener
     * sets it GONE at the end; a hidden one (alpha 0) fades 0 to 1 and is made VISIBLE when the
     * fade starts.
     */
    private void onPhotoTap(View bodyRootView, View v, float x, float y) {
        float alpha = bodyRootView.getAlpha();
        if (alpha > 0 && alpha < 1f) return;

        float alpha1 = 1f;
        float alpha2 = 0f;
        if (alpha == 0) {
            alpha1 = 0f;
            alpha2 = 1f;
        }
        // The repeated end value makes three evenly spaced keyframes, so alpha reaches its target
        // at 100 ms and holds there for the remaining 100 ms.
        ObjectAnimator fade = ObjectAnimator.ofFloat(bodyRootView, "alpha", alpha1, alpha2, alpha2).setDuration(200);
        FadeListener listener = new FadeListener(this, bodyRootView);

        fade.addListener(listener);
        fade.start();
    }

    /**
     * Runs as the stub's inflate listener and fills each field with its metadata value or the
     * unknown string. Only here are the photo's long-press and tap handlers attached, so items
     * without metadata get neither.
     */
    private void bindExifInfo(ViewStub stub, View inflated) {

        String unknownText = getString(R.string.media_viewer_unknown);
        TextView tvTime = inflated.findViewById(R.id.tv_time);
        TextView tvAddress = inflated.findViewById(R.id.tv_address);
        TextView tvLatLng = inflated.findViewById(R.id.tv_latlng);
        TextView tvName = inflated.findViewById(R.id.tv_name);
        View ivLocation = inflated.findViewById(R.id.iv_location);
        View btnMoreInfo = inflated.findViewById(R.id.btn_more_info);
        MediaViewerItem.MediaInfo exif = mediaItem.getExif();
        if (!TextUtils.isEmpty(exif.timeShot)) {
            // The shot time is shown as given, followed by the device's default time-zone name in
            // parentheses; the time itself is not converted.
            tvTime.setText(getString(R.string.media_viewer_shot_time, String.format("%s (%s)", exif.timeShot, TimeZone.getDefault().getDisplayName())));
        } else {
            tvTime.setText(getString(R.string.media_viewer_shot_time, unknownText));
        }

        if (!TextUtils.isEmpty(exif.address)) {
            tvAddress.setText(getString(R.string.media_viewer_shot_address, exif.address));
            ivLocation.setVisibility(View.VISIBLE);
        } else {
            tvAddress.setText(getString(R.string.media_viewer_shot_address, unknownText));
            ivLocation.setVisibility(View.GONE);
        }

        // Coordinates count only when both parts are non-empty, and only then does the text become
        // clickable to copy them through onClick.
        if (!TextUtils.isEmpty(exif.latitude) && !TextUtils.isEmpty(exif.longitude)) {
            String latlng = getString(R.string.media_viewer_lat_lng, exif.latitude, exif.longitude);
            tvLatLng.setText(getString(R.string.media_viewer_lat_lng2, latlng));
            tvLatLng.setOnClickListener(MediaViewerPluginImageFragment.this);
        } else {
            String latlng = unknownText;
            tvLatLng.setText(getString(R.string.media_viewer_lat_lng2, latlng));
            tvLatLng.setOnClickListener(null);
        }

        String photoName = exif.getName();
        if (!TextUtils.isEmpty(photoName)) {
            tvName.setText(getString(R.string.media_viewer_photo_name, photoName));
        } else {
            tvName.setText(getString(R.string.media_viewer_photo_name, unknownText));
        }

        //绑定事件
        btnMoreInfo.setOnClickListener(MediaViewerPluginImageFragment.this);
        //photo长按
        photoView.setOnLongClickListener((View v) -> onPhotoLongPress(v));

        //photo单击
        photoView.setOnPhotoTapListener((v, x, y) -> onPhotoTap(inflated, v, x, y));
    }


    /**
     * Turns a menu index into an action, relying on the order showMoreDialog builds: delete first
     * when allowed, then save.
     */
    private void onMoreDialogItemClick(MenuDialog dialog, View view, int position) {
        // Without the delete entry, the save entry sits at position 0.
        if (!mediaItem.getExif().canDelete) position++;

        if (position == 0) {
            // The toast is shown even when no listener is set; removing the item is left to
            // onDelete.
            showDeletedToast();
            if (listener != null) {
                listener.onDelete(MediaViewerPluginImageFragment.this, mediaItem);
            }
        } else if (position == 1) {
            ImageUtils.saveToAlbum(getActivity(), photoView);
            if (listener != null) listener.onSaveToAlbum(MediaViewerPluginImageFragment.this, mediaItem);
        }
    }

    /**
     * Reports the menu's dismissal to the listener, if one is set.
     */
    private void onMoreDialogDismiss(DialogInterface dialog) {
        if (listener != null) {
            listener.onMoreDialogDismiss(MediaViewerPluginImageFragment.this, mediaItem);
        }
    }

    /**
     * Returns null for a null item, so callers must check the result. Otherwise the item is kept
     * serialized in the arguments, which Android restores when it recreates the fragment.
     */
    public static MediaViewerPluginImageFragment newInstance(MediaViewerItem data) {
        if (data == null) return null;

        MediaViewerPluginImageFragment fragment = new MediaViewerPluginImageFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable(DATA_KEY, data);
        fragment.setArguments(arguments);
        return fragment;
    }


    /**
     * Does nothing when the activity is missing or destroyed, and a listener returning true from
     * onMoreClick replaces the built-in menu. Both callers are wired up in bindExifInfo, so
     * getExif() is non-null here. The menu has a grey header, a blue cancel item, a red delete
     * item only when canDelete is set, and a blue save item.
     */
    private void showMoreDialog() {
        if (getActivity() == null || getActivity().isDestroyed()) return;

        if (null != listener && listener.onMoreClick(MediaViewerPluginImageFragment.this, mediaItem)) {
            return;
        }

        MediaViewerItem.MediaInfo exif = mediaItem.getExif();

        int blueColor = ContextCompat.getColor(AppContextHolder.getContext(), R.color.zzc_blue_254fcb);
        int redColor = ContextCompat.getColor(AppContextHolder.getContext(), R.color.zzc_red_f24c3d);
        int color_99 = ContextCompat.getColor(AppContextHolder.getContext(), R.color.textColor_99);

        final MenuDialog dialog = new MenuDialog(getActivity());
        final MenuDialog.MenuItem2 header = new MenuDialog.MenuItem2(getString(R.string.media_viewer_more), color_99, 14, false);
        dialog.setHeaderItem(header);

        // cancel
        MenuDialog.MenuItem2 cancel = new MenuDialog.MenuItem2(getString(R.string.common_cancel), blueColor, 16, true);
        dialog.setCancelItem(true, cancel);

        // 菜单
        List<MenuDialog.MenuItem2> items = new ArrayList<>();

        // The order of items added here must match the index mapping in onMoreDialogItemClick.
        if (exif.canDelete) {
            MenuDialog.MenuItem2 deleteItem = new MenuDialog.MenuItem2(getString(R.string.media_viewer_delete_img), redColor, 16, true);
            items.add(deleteItem);
        }
        MenuDialog.MenuItem2 saveItem = new MenuDialog.MenuItem2(getString(R.string.media_viewer_save2album), blueColor, 16, true);
        items.add(saveItem);
        dialog.setItems(items);

        dialog.setOnItemClickListener((dialog1, view, position) -> onMoreDialogItemClick(dialog1, view, position));

        dialog.setOnDismissListener(dialog1 -> onMoreDialogDismiss(dialog1));

        dialog.show();
    }

    /**
     * Runs after onCreateView, so rootView is already inflated; readArguments must come before any
     * use of mediaItem below.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        context = getActivity();


        readArguments();


        loadingView = rootView.findViewById(R.id.loading);
        photoView = rootView.findViewById(R.id.photoView);
        descView = rootView.findViewById(R.id.tv_desc);

        // Metadata takes precedence over the description. The inflate listener is set before
        // inflate() so that bindExifInfo runs during inflation with the new panel.
        if (mediaItem.getExif() != null) {
            descView.setVisibility(View.GONE);
            ViewStub viewStub_exif = rootView.findViewById(R.id.vs_exif);
            viewStub_exif.setOnInflateListener((ViewStub s, View inflated) -> bindExifInfo(s, inflated));
            viewStub_exif.inflate();
        } else if (!TextUtils.isEmpty(mediaItem.getDes())) {
            descView.setText(mediaItem.getDes());
            descView.setVisibility(View.VISIBLE);
        } else {
            descView.setVisibility(View.GONE);
        }
        final DisplayMetrics displayMetrics = ScreenUtil.getDisplayMetrics();


        // Loads the cover rather than url, resized to the screen's pixel size. The callbacks show
        // the progress bar when loading starts and hide it on success or failure; on failure
        // photoView is left unchanged.
        Glide.with(context)
                .load(mediaItem.getCover())
                .apply(RequestOptions.overrideOf(displayMetrics.widthPixels, displayMetrics.heightPixels))
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        loadingView.setVisibility(View.GONE);
                        photoView.setImageDrawable(resource);
                    }

                    @Override
                    public void onLoadStarted(@Nullable Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        loadingView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        loadingView.setVisibility(View.GONE);
                    }
                });


    }


    /**
     * Handles the two views that bindExifInfo registers with this fragment as click listener.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_more_info) {

            showMoreDialog();

        } else if (id == R.id.tv_latlng) {

            // Copies latitude and longitude joined by a comma with no space; the locale does not
            // change %s of strings. This view is clickable only when both values were non-empty.
            ClipboardUtils.copy(String.format(Locale.CHINA, "%s,%s", mediaItem.getExif().latitude, mediaItem.getExif().longitude), getString(R.string.media_viewer_copied));

            if (listener != null) {
                listener.onLocationClick(MediaViewerPluginImageFragment.this, mediaItem);
            }
        }
    }


    /**
     * Only inflates the layout and keeps it; finding and binding the views happens in
     * onActivityCreated.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_media_viewer_image, container, false);
        return rootView;
    }


    /**
     * May be null; every call site checks for a listener before calling it.
     */
    public void setListener(MediaViewerPluginImageFragment.Listener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for user actions on the shown item, each given this fragment and its item;
     * onMoreClick returning true stops the built-in menu from showing.
     */
    public interface Listener {
        /**
         * 点击了更多按钮
         */
        boolean onMoreClick(MediaViewerPluginImageFragment fragment, MediaViewerItem mediaItem);

        /**
         * 保存到本地相册
         */
        void onSaveToAlbum(MediaViewerPluginImageFragment fragment, MediaViewerItem mediaItem);

        /**
         * 查看位置
         */
        void onLocationClick(MediaViewerPluginImageFragment fragment, MediaViewerItem mediaItem);

        /**
         * 删除
         */
        void onDelete(MediaViewerPluginImageFragment fragment, MediaViewerItem mediaItem);

        boolean onExtraAction(MediaViewerPluginImageFragment fragment, MediaViewerItem mediaItem);

        boolean onMoreDialogDismiss(MediaViewerPluginImageFragment mediaViewerPluginImageFragment, MediaViewerItem mediaItem);
    }
}
