/*
 * Shows a dialog of sample images in a two-column grid with an optional title, and opens a
 * full-screen media viewer at the tapped image. The caller passes the data with setData and then
 * calls show, which shows nothing unless LegendSampleData.isValid accepts that data. The first
 * show runs onCreate, which inflates the layout at the dialog width and a fixed height. initViews
 * then binds the close button, title and grid from the stored data. Grid taps come back through
 * onItemClick and reuse the same image list for the viewer.
 */
package com.zentafen.m.feature.orderphoto;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import model.LegendSampleData;

import com.zentafen.m.R;
import com.zentafen.m.feature.mediaviewer.MediaType;
import com.zentafen.m.feature.mediaviewer.MediaViewerAlbum;
import com.zentafen.m.feature.mediaviewer.MediaViewerItem;
import com.zentafen.m.feature.mediaviewer.MediaViewerPluginActivity;
import com.calneno.common.util.image.ImageLoader;
import com.zentafen.m.view.dialog.BaseDialog;
import com.calneno.common.util.DensityUtils;
import com.calneno.common.widget.recyclerview.ClickInfo;
import com.calneno.common.widget.recyclerview.HolderLayout;
import com.calneno.common.widget.recyclerview.OnItemClickListener;
import com.calneno.common.widget.recyclerview.TalentSupportAdapter;
import com.calneno.common.widget.recyclerview.TalentSupportHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 图例预览弹出框
 */
public class LegendSampleDialog extends BaseDialog implements View.OnClickListener, OnItemClickListener {

    /**
     * Set by setData. initViews and openViewer read its title and imgs, so it must be set before
     * show.
     */
    private LegendSampleData sample;

    /**
     * Column count of the grid layout built in initViews.
     */
    private final int spanCount = 2;

    /**
     * Spacing in pixels added on every side of each grid item, so two neighbouring items end up
     * 15dp apart and items sit 7.5dp in from the list edges.
     */
    private final int itemSpacing = DensityUtils.dp2px(7.5f);

    public LegendSampleDialog(Context context) {
        super(context, true);
        // A transparent window background means only the inflated layout's own background shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onItemClick(View view, ClickInfo clickInfo) {
        openViewer(clickInfo.position);
    }

    /**
     * Builds one image item per path in list order, so the clicked grid position is also the
     * album's start index; tapping the second image passes 1. Each item's id is the absolute hash
     * code of its path.
     */
    private void openViewer(int position) {
        List<String> datas = sample.imgs;
        List<MediaViewerItem> viewerItems = new ArrayList<>();
        for (int i = 0; i < datas.size(); i++) {
            String path = datas.get(i);
            viewerItems.add(new MediaViewerItem(MediaType.IMAGE, String.valueOf(Math.abs(path.hashCode())), null, null, path));
        }
        MediaViewerAlbum album = new MediaViewerAlbum(null, null, viewerItems, position);
        MediaViewerPluginActivity.start(getContext(), album);
    }

    @Override
    protected View createContentView(ViewGroup parentView) {
        // Inflated without a parent; onCreate supplies the layout params when it sets this view as
        // content.
        return View.inflate(getContext(), R.layout.dialog_legend_sample, null);
    }

    protected void initViews() {
        //关闭按钮
        findViewById(R.id.closeIv).setOnClickListener(this);
        TextView titleTv = findViewById(R.id.titleTv);
        // An empty or null title leaves the layout's default text in place.
        if (!TextUtils.isEmpty(sample.title)) {
            titleTv.setText(sample.title);
        }

        RecyclerView listRv = findViewById(R.id.listRv);
        listRv.setLayoutManager(new GridLayoutManager(getContext(), spanCount));
        listRv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect,
                                       View view,
                                       RecyclerView parent,
                                       RecyclerView.State state) {
                int viewPosition = parent.getChildAdapterPosition(view);
                // A view being removed or not yet bound reports a negative position and gets no
                // offset.
                if (viewPosition < 0) {
                    return;
                }
                outRect.set(itemSpacing, itemSpacing, itemSpacing, itemSpacing);
            }
        });
        TalentSupportAdapter adapter = new TalentSupportAdapter();
        adapter.register(ViewHolder.class);
        adapter.setOnItemClickListener(this);
        listRv.setAdapter(adapter);
        // Each path in imgs becomes one ViewHolder, whose data is that path.
        adapter.setData(sample.imgs);
    }

    public LegendSampleDialog setData(LegendSampleData sample) {
        this.sample = sample;
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.closeIv:
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The dialog uses the width BaseDialog computes and a fixed height of 500dp. initViews
        // must come after setContentView because it looks up views in that content.
        int width = getDialogWidth();
        View contentView = createContentView(null);
        int height = DensityUtils.dp2px(500);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
        setContentView(contentView, params);
        initViews();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Window window = getWindow();
        if (window != null) {
            // While focused, the window slides in from the bottom. When focus is lost, for example
            // when the viewer opens over it, animations are set to none, and they return with
            // focus.
            window.setWindowAnimations(hasFocus ? R.style.DialogAnim_Bottom : 0);
        }
    }

    @Override
    public void show() {
        // Without valid data nothing is shown, which also keeps onCreate and initViews from
        // reading data that isValid rejects.
        if (LegendSampleData.isValid(sample)) {
            super.show();
        }
    }

    @HolderLayout(R.layout.item_order_photo_legend_sample)
    public static class ViewHolder extends TalentSupportHolder<String> {

        ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void initViews() {
            imageView = (ImageView) findView(R.id.imageIv);
        }

        @Override
        public void onBind() {
            // data is the image path from the adapter's list; the extra argument is 4dp converted
            // to pixels.
            ImageLoader.loadDefault(imageView, data, DensityUtils.dp2px(4f));
        }
    }
}
