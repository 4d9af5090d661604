/*
 * Runs the picker flow: onCreate reads and clamps the limits from the intent, builds a four-column
 * grid over the photos list, then asks for storage permission. On grant,
 * ChoosePhotoPermissionCallback reaches handleAllPermissionsGranted, which loads the picture Uris
 * on a background thread and hands them to the grid on the main thread. Taps toggle a picture in
 * selected, whose order is the result order, and updateDone keeps the done button's text and
 * enabled state in step with it.
 */
package com.zentafen.m.feature.imageviewer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.calneno.common.tool.permission.PermissionBuilder;
import com.calneno.common.util.ToastUtil;
import com.zentafen.m.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's album: a grid of the device's pictures, newest first, from which the user picks
 * between min and max of them. RESULT_OK carries the picked content Uris as strings in
 * "param_data" (String[]), in the order picked.
 */
public class ChoosePhotoActivity extends AppCompatActivity {

    public static final String EXTRA_MAX = "max_number";
    public static final String EXTRA_MIN = "min_number";
    public static final String EXTRA_GEN_VIDEO_THUMB = "gen_video_thumb";
    public static final String EXTRA_ORDERED = "ordered";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_DONE_TEXT = "done_text";
    public static final String RESULT_DATA = "param_data";

    /**
     * Every picture shown, newest first; it is replaced only on the main thread once a load
     * finishes.
     */
    private final List<Uri> photos = new ArrayList<>();
    /**
     * Picked pictures in the order tapped. Removing one shifts the later picks forward, so a
     * picture's position here is both its badge number and its place in the result.
     */
    private final List<Uri> selected = new ArrayList<>();
    private int maxNumber;
    private int minNumber;
    private boolean ordered;
    private String doneText;
    private TextView doneView;
    private TextView emptyView;
    private RecyclerView.Adapter<PhotoHolder> adapter;

    public static Intent createIntent(Activity activity, int maxNumber, int minNumber, boolean genVideoThumb,
                                      boolean ordered, String title, String doneButtonText) {
        return new Intent(activity, ChoosePhotoActivity.class)
                .putExtra(EXTRA_MAX, maxNumber)
                .putExtra(EXTRA_MIN, minNumber)
                .putExtra(EXTRA_GEN_VIDEO_THUMB, genVideoThumb)
                .putExtra(EXTRA_ORDERED, ordered)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_DONE_TEXT, doneButtonText);
    }

    /**
     * Reached through ChoosePhotoPermissionCallback once the storage permission is granted.
     */
    public static void handleAllPermissionsGranted(ChoosePhotoActivity activity, List list) {
        activity.loadPhotos();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_photo);
        Intent intent = getIntent();
        // At least one picture must be pickable: a missing, zero or negative extra gives 1.
        maxNumber = Math.max(1, intent.getIntExtra(EXTRA_MAX, 1));
        // A negative minimum becomes 0, yet updateDone and onDone still demand at least one pick.
        minNumber = Math.max(0, intent.getIntExtra(EXTRA_MIN, 0));
        ordered = intent.getBooleanExtra(EXTRA_ORDERED, false);
        doneText = intent.getStringExtra(EXTRA_DONE_TEXT);
        String title = intent.getStringExtra(EXTRA_TITLE);
        ((TextView) findViewById(R.id.titleTv)).setText(TextUtils.isEmpty(title) ? getString(R.string.choose_photo_title) : title);
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        doneView = findViewById(R.id.tv_done);
        doneView.setOnClickListener(v -> onDone());
        emptyView = findViewById(R.id.tv_empty);
        RecyclerView recyclerView = findViewById(R.id.rv_photos);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        adapter = new RecyclerView.Adapter<PhotoHolder>() {
            @NonNull
            @Override
            public PhotoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new PhotoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_choose_photo, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull PhotoHolder holder, int position) {
                holder.bind(photos.get(position));
            }

            @Override
            public int getItemCount() {
                return photos.size();
            }
        };
        recyclerView.setAdapter(adapter);
        // Sets the button before any picture loads, so it starts as 0 of max and disabled.
        updateDone();
        // Nothing is queried until permission is granted; a denial finishes the activity without
        // setResult, so the caller gets a cancelled result.
        PermissionBuilder.with(this).storage()
                .onGranted(new ChoosePhotoPermissionCallback(this))
                .onDenied((denied, neverAskAgain) -> finish())
                .request();
    }

    /**
     * Reads the device's pictures off the main thread, then shows them.
     */
    void loadPhotos() {
        // The MediaStore query runs on its own thread so the main thread is not blocked; only the
        // finished list crosses back to the main thread.
        new Thread(() -> {
            List<Uri> found = queryPhotos();
            runOnUiThread(() -> {
                // The screen may have closed during the query, and touching the adapter and views
                // would then act on a destroyed activity, so the result is dropped.
                if (isDestroyed()) {
                    return;
                }
                photos.clear();
                photos.addAll(found);
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(photos.isEmpty() ? View.VISIBLE : View.GONE);
            });
        }, "ChoosePhotoLoader").start();
    }

    private List<Uri> queryPhotos() {
        List<Uri> found = new ArrayList<>();
        // Only _ID is projected because each Uri is rebuilt from it; DATE_ADDED DESC puts the
        // newest pictures first.
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns._ID}, null, null,
                MediaStore.Images.ImageColumns.DATE_ADDED + " DESC")) {
            // A null cursor leaves the list empty, which shows tv_empty.
            while (cursor != null && cursor.moveToNext()) {
                // For example, _ID 42 becomes the images collection Uri with "/42" appended.
                found.add(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getLong(0))));
            }
        } catch (RuntimeException e) {
            // When the query fails, the error is printed and whatever was read so far is returned,
            // possibly nothing.
            e.printStackTrace();
        }
        return found;
    }

    private void toggle(Uri uri) {
        // Tapping a picked picture unpicks it, even at the limit; the full rebind renumbers the
        // badges of the later picks.
        if (selected.remove(uri)) {
            adapter.notifyDataSetChanged();
        } else if (selected.size() >= maxNumber) {
            ToastUtil.show(getString(R.string.common_select_up_image, String.valueOf(0)));
            return;
        } else {
            selected.add(uri);
            adapter.notifyDataSetChanged();
        }
        updateDone();
    }

    private void updateDone() {
        doneView.setText(TextUtils.isEmpty(doneText)
                ? getString(R.string.choose_photo_done, selected.size(), maxNumber) : doneText);
        // For example, min 0 or 1 needs one pick and min 3 needs three; below that count the
        // button is disabled.
        doneView.setEnabled(selected.size() >= Math.max(1, minNumber));
    }

    private void onDone() {
        // Checks the same threshold as updateDone again at the moment of finishing.
        if (selected.size() < Math.max(1, minNumber)) {
            return;
        }
        // The Uris become strings in selection order: picking B and then A gives [B, A].
        String[] result = new String[selected.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = selected.get(i).toString();
        }
        setResult(RESULT_OK, new Intent().putExtra(RESULT_DATA, result));
        finish();
    }

    private class PhotoHolder extends RecyclerView.ViewHolder {
        private final ImageView photoView;
        private final TextView checkView;

        PhotoHolder(View itemView) {
            super(itemView);
            photoView = itemView.findViewById(R.id.iv_photo);
            checkView = itemView.findViewById(R.id.tv_check);
        }

        void bind(Uri uri) {
            Glide.with(photoView).load(uri).centerCrop().into(photoView);
            // The picture's position in selected, or -1 when not picked; found by a linear scan
            // for each bound cell.
            int index = selected.indexOf(uri);
            checkView.setSelected(index >= 0);
            // With ordered picking the badge shows each picture's place in the result.
            checkView.setText(index >= 0 && ordered ? String.valueOf(index + 1) : "");
            // The listener is set again on each bind because holders are recycled for other
            // pictures.
            itemView.setOnClickListener(v -> toggle(uri));
        }
    }
}
