/*
 * Reuses the share panel with a layout that adds an image preview and a background view.
 * super.onCreate builds the panel from getLayoutId, and then the two bitmaps go into the views it
 * inflated.
 */
package com.zentafen.m.feature.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.zentafen.m.R;

import java.util.List;

/**
 * The share panel under a preview of the image being shared (a composed screenshot card); the
 * raw screenshot, when given, fills the background behind the preview.
 */
public class ShareImageDialog extends ShareDialog {
    private final Bitmap image;
    private final Bitmap background;

    public ShareImageDialog(@NonNull Activity activity, List<ShareItem> items, Bitmap image, Bitmap background) {
        super(activity, items);
        this.image = image;
        this.background = background;
    }

    @Override
    protected int getLayoutId() {
        // This layout must hold the base panel's three ids as well as the preview and background
        // ids.
        return R.layout.dialog_share_image;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView preview = findViewById(R.id.share_image_preview);
        ImageView backgroundView = findViewById(R.id.share_image_background);
        // Null or recycled bitmaps are skipped, which leaves the view as the layout set it;
        // drawing a recycled bitmap would throw.
        if (image != null && !image.isRecycled()) {
            preview.setImageBitmap(image);
        }
        if (background != null && !background.isRecycled()) {
            backgroundView.setImageBitmap(background);
        }
    }
}
