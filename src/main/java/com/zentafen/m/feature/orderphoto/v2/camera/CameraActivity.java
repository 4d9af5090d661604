/*
 * Guided multi-shot capture screen for a list of photos named by the camera_right_menu string
 * array. Each list item is one shot. The first five indexes show their own guide, and index 5
 * onward can be annotated with red arrows to mark damage. Capturing saves a JPEG for the current
 * item and locks the menu list. The capture button then advances to the next item, appending extra
 * items up to a limit, while the menu text button retakes. Finishing returns the collected file
 * paths as "param_data" with RESULT_OK, asking for confirmation if required shots are missing.
 */
package com.zentafen.m.feature.orderphoto.v2.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import model.CameraMenuItem;

import cn.hzw.doodle.DoodleColor;
import cn.hzw.doodle.DoodleOnTouchGestureListener;
import cn.hzw.doodle.DoodleShape;
import cn.hzw.doodle.DoodleTouchDetector;
import cn.hzw.doodle.DoodleView;
import cn.hzw.doodle.IDoodleListener;
import cn.hzw.doodle.core.IDoodle;
import cn.hzw.doodle.core.IDoodleItem;

import com.zentafen.m.R;
import com.zentafen.m.feature.orderphoto.v2.CameraMenuHolder;
import com.zentafen.m.view.dialog.TextAlertDialog;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.DensityUtils;
import com.calneno.common.util.FileUtil;
import com.calneno.common.util.PathUtils;
import com.calneno.common.util.TimeUtil;
import com.calneno.common.util.image.ImageUtils;
import com.calneno.common.widget.recyclerview.TalentSupportAdapter;
import com.calneno.common.widget.recyclerview.ClickInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CameraActivity extends AbstractCameraActivity {

    /**
     * Extra shots allowed after the array entries; the last usable index is menuItemCount + 8, so
     * a 6-entry array allows indexes 0–14.
     */
    private static final int MAX_PHOTOS = 9;

    private ImageView captureButton;
    private ImageView photoPreview;
    private TextView menuText;
    private RecyclerView menuList;
    private FrameLayout markDamageLayout;
    private FrameLayout doodleLayout;
    private FrameLayout shadeLayout;
    private ImageView shadeImage;
    private TextView shadeText;
    private FrameLayout cameraMenuLayout;
    private FrameLayout doodleMenuLayout;
    private ImageView doodleMenuClose;
    private TextView doodleGoBack;
    private TextView doodleGoForward;
    private TextView doodleDelete;
    private TextView doodleMenuSure;
    private LinearLayout doodleGuideLayout;
    private TextView doodleGuide;
    private ImageView flashButton;

    private DoodleView doodleView;
    private List<CameraMenuItem> photoItems;
    /**
     * Count of entries in the string array; the last entry also serves as the name prefix for
     * appended items.
     */
    private int menuItemCount = 0;
    private int currentIndex = 0;
    /**
     * True while the current item shows a captured photo instead of the live preview. It switches
     * both the capture and menu text buttons between their two roles.
     */
    private boolean hasPhoto = false;
    private TalentSupportAdapter menuAdapter;
    private MenuListViewLayoutManager menuLayoutManager;
    private String addItemLabel = "";
    /**
     * Incremented per capture and decremented per retake; a positive count makes back ask for
     * confirmation instead of just finishing.
     */
    private int captureCount = 0;

    /**
     * Replaces the doodle area with a fresh DoodleViewWrapper over the bitmap. When the doodle is
     * saved, the annotated bitmap replaces the current item's photo file and the item is flagged
     * as marked. The progress dialog shown by onDoodleSureClick is then hidden.
     */
    private void showDoodle(Bitmap bitmap) {
        doodleLayout.removeAllViews();

        doodleView = new DoodleViewWrapper(this, bitmap, true,
                new IDoodleListener() {
                    @Override
                    public void onSaved(final IDoodle doodle, final Bitmap doodleBitmap,
                                  final Runnable runnable) {
                        savePhoto(doodleBitmap);
                        doodleLayout.removeAllViews();
                        setCameraMode(true);
                        photoItems.get(currentIndex).damageMarked = true;
                        hideProgressDialog();
                    }

                    @Override
                    public void onReady(IDoodle doodle) {
                        // 初始化画笔大小
                        doodle.setSize(DensityUtils.dp2px(20));
                    }
                });

        // 设置touch事件监听器
        DoodleTouchDetector touchGestureListener = new DoodleTouchDetector(
                getApplicationContext(), new DoodleOnTouchGestureListener(doodleView));
        doodleView.setDefaultTouchDetector(touchGestureListener);

        doodleView.setShape(DoodleShape.ARROW);
        doodleView.setColor(new DoodleColor(getResources().getColor(R.color.zzc_red_ca0808)));

        doodleLayout.addView(doodleView);
    }

    /**
     * Appended items are numbered from the array size. With 6 entries and last label "X", the
     * first appended item has total 6 and is named "X1", the next "X2".
     */
    private void addPhotoItem() {
        int total = photoItems.size();

        CameraMenuItem menuItem = new CameraMenuItem();
        menuItem.name = String.format("%1$s%2$d", addItemLabel, total - 5);
        menuItem.selected = false;
        menuItem.canMarkDamage = true;
        menuItem.markButtonVisible = true;
        menuItem.damageMarked = false;

        photoItems.add(menuItem);
    }

    /**
     * With no photo, the live preview is shown with the guide shade. With a photo, it is decoded
     * and shown. An unmarked markable item passes markButtonVisible as cameraMode: true shows the
     * mark-damage button with the camera menu, and false opens the doodle area and its menu.
     */
    private void refreshCurrentItem() {
        CameraMenuItem item = photoItems.get(currentIndex);
        if (TextUtils.isEmpty(item.photoPath)) {
            hideShade();
            photoPreview.setImageBitmap(null);
            updateCaptureButton(false);
            showShadeTips();
            flashButton.setVisibility(View.VISIBLE);
        } else {
            photoPreview.setImageBitmap(BitmapFactory.decodeFile(item.photoPath));
            updateCaptureButton(true);
            shadeLayout.setVisibility(View.GONE);
            if (item.canMarkDamage && !item.damageMarked) {
                setDoodleMode(item.markButtonVisible);
            } else {
                hideShade();
            }
            flashButton.setVisibility(View.GONE);
        }
    }

    private void updateCaptureButton(boolean hasPhoto) {
        this.hasPhoto = hasPhoto;
        captureButton.setImageResource(hasPhoto ? R.drawable.ic_camera_sure : R.drawable.ic_take_photo);
        // Without a photo, the text is the complete prompt once anything has been captured and the
        // cancel prompt otherwise.
        menuText.setText(hasPhoto ?
                R.string.camera_capture_again : (captureCount > 0 ? R.string.complete_tips : R.string.cancel_tips));
    }

    /**
     * Mode 1 forces lowLight on and mode 2 forces it off. Mode 0 leaves lowLight to the light
     * sensor.
     */
    private void updateFlashIcon() {
        if (flashMode == 0) {
            flashButton.setImageResource(R.drawable.ic_flash_auto);
        } else if (flashMode == 1) {
            flashButton.setImageResource(R.drawable.ic_flash_open);
            lowLight = true;
        } else {
            flashButton.setImageResource(R.drawable.ic_flash_close);
            lowLight = false;
        }
        setFlashMode(flashMode);
    }

    /**
     * Collects non-empty paths in list order. A missing photo makes the set incomplete only below
     * index menuItemCount - 1, so the last array entry and all appended items are optional. With 6
     * entries, indexes 0–4 are required.
     */
    private void confirmFinish() {
        final ArrayList<String> photoPathList = new ArrayList<>();
        boolean photoCompleted = true;
        for (int i = 0; i < photoItems.size(); i++) {
            String path = photoItems.get(i).photoPath;
            if (!TextUtils.isEmpty(path)) {
                photoPathList.add(path);
            } else if (i < menuItemCount - 1) {
                photoCompleted = false;
            }
        }

        if (photoCompleted) {
            returnResult(photoPathList);
        } else {
            TextAlertDialog dialog = new TextAlertDialog(this) {
                @Override
                protected int getDialogWidth() {
                    // Width is 75% of the screen height, not its width.
                    return (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.75);
                }
            };
            dialog.setTitle(null);
            dialog.setMessageWithGravity(getString(R.string.camera_dialog_message_tips), Gravity.CENTER,
                    16f, ContextCompat.getColor(AppContextHolder.getContext(), R.color.textColor_33));
            // The negative button returns whatever paths were collected; the positive "continue"
            // button has no listener here.
            dialog.setNegativeButton(getString(R.string.custom_camera_complete_tips),
                    view -> finishFromDialog(dialog, photoPathList, view));
            dialog.setPositiveButtonStyled(getString(R.string.custom_camera_continue_tips), 0f,
                    ContextCompat.getColor(AppContextHolder.getContext(), R.color.zzc_blue_2871f7), null);
            dialog.show();
        }
    }

    private void setMenuVisible(boolean visible) {
        // Disabling scroll also makes onMenuItemClick ignore taps, so the selection cannot change
        // while a fresh capture is pending. INVISIBLE keeps the list's space in the layout.
        menuLayoutManager.setScrollEnabled(visible);
        menuList.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void returnResult(ArrayList<String> photoPathList) {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("param_data", photoPathList);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Hides the doodle area and the mark-damage button, not the guide shade, and restores the
     * camera menu.
     */
    private void hideShade() {
        doodleLayout.setVisibility(View.GONE);
        markDamageLayout.setVisibility(View.GONE);
        setCameraMode(true);
    }

    private void showShadeTips() {
        // Indexes 0–4 each have their own guide image and text; every later index shares the
        // damage guide.
        switch (currentIndex) {
            case 0:
                shadeImage.setImageResource(R.drawable.bg_camera_left_front);
                shadeText.setText(R.string.camera_left_front_tips);
                shadeLayout.setVisibility(View.VISIBLE);
                break;
            case 1:
                shadeImage.setImageResource(R.drawable.bg_camera_left_back);
                shadeText.setText(R.string.camera_left_back_tips);
                shadeLayout.setVisibility(View.VISIBLE);
                break;
            case 2:
                shadeImage.setImageResource(R.drawable.bg_camera_right_back);
                shadeText.setText(R.string.camera_right_back_tips);
                shadeLayout.setVisibility(View.VISIBLE);
                break;
            case 3:
                shadeImage.setImageResource(R.drawable.bg_camera_right_front);
                shadeText.setText(R.string.camera_right_front_tips);
                shadeLayout.setVisibility(View.VISIBLE);
                break;
            case 4:
                shadeImage.setImageResource(R.drawable.bg_camera_damage);
                shadeText.setText(R.string.camera_fuel_tips);
                shadeLayout.setVisibility(View.VISIBLE);
                break;
            default:
                shadeImage.setImageResource(R.drawable.bg_camera_damage);
                shadeText.setText(R.string.camera_damage_tips);
                shadeLayout.setVisibility(View.VISIBLE);
        }
    }

    private void loadMenuItems() {
        photoItems = new ArrayList<>();
        // The array must be non-empty, since the last entry is read as the label.
        String[] shots = getResources().getStringArray(R.array.camera_right_menu);
        menuItemCount = shots.length;
        addItemLabel = shots[menuItemCount - 1];
        for (int i = 0; i < shots.length; i++) {
            CameraMenuItem menuItem = new CameraMenuItem();
            menuItem.name = shots[i];
            // Only the first item starts selected, matching currentIndex 0.
            menuItem.selected = i == 0;
            if (i >= 5) {
                menuItem.canMarkDamage = true;
                menuItem.markButtonVisible = true;
                menuItem.damageMarked = false;
            }
            photoItems.add(menuItem);
        }
    }

    private void bindClickListeners() {
        captureButton.setOnClickListener(this::onCaptureClick);
        menuText.setOnClickListener(this::onBackClick);
        markDamageLayout.setOnClickListener(this::onMarkDamageClick);
        doodleMenuClose.setOnClickListener(this::onDoodleCloseClick);
        doodleGoBack.setOnClickListener(this::onDoodleUndoClick);
        doodleGoForward.setOnClickListener(this::onDoodleRedoClick);
        doodleDelete.setOnClickListener(CameraActivity::onDoodleDeleteClick);
        doodleMenuSure.setOnClickListener(this::onDoodleSureClick);
        flashButton.setOnClickListener(this::onFlashClick);
    }

    /**
     * With no item animator, setData refreshes from syncSelection redraw without change
     * animations.
     */
    private void setupMenuList() {
        menuList.setItemAnimator(null);
        menuLayoutManager = new MenuListViewLayoutManager(this);
        menuLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        menuList.setLayoutManager(menuLayoutManager);
        menuAdapter = new TalentSupportAdapter();
        menuAdapter.register(CameraMenuHolder.class);
        menuAdapter.setData(photoItems);
        menuAdapter.setOnItemClickListener(this::onMenuItemClick);
        menuList.setAdapter(menuAdapter);
    }

    private void finishFromDialog(TextAlertDialog dialog, ArrayList<String> photoPathList, View view) {
        dialog.dismiss();
        returnResult(photoPathList);
    }

    private void onFlashClick(View view) {
        flashMode = (flashMode + 1) % 3;
        updateFlashIcon();
    }

    private void onCaptureClick(View view) {
        // At the last allowed index, the confirm flow runs instead of advancing. Otherwise the
        // next item is appended if needed, selected, scrolled into view and unlocked, and the
        // preview restarts.
        if (hasPhoto) {
            if (currentIndex == menuItemCount + MAX_PHOTOS - 1) {
                confirmFinish();
                return;
            }

            int next = currentIndex + 1;
            if (next >= photoItems.size()) {
                addPhotoItem();
            }
            setCurrentIndex(next);
            menuList.scrollToPosition(next);
            setMenuVisible(true);
            startPreview();
        } else if (cameraStarted) {
            takePicture();
        }
    }

    private void onBackClick(View view) {
        // Retake: reverses the capture count, clears the preview, deletes the current file and
        // restarts the preview.
        if (hasPhoto) {
            captureCount--;
            markDamageLayout.setVisibility(View.GONE);
            photoPreview.setImageBitmap(null);
            doodleLayout.setVisibility(View.GONE);
            updateCaptureButton(false);
            showShadeTips();
            startPreview();
            deleteCurrentPhoto();
            setMenuVisible(true);
            flashButton.setVisibility(View.VISIBLE);
        } else {
            if (captureCount > 0) {
                confirmFinish();
            } else {
                finish();
            }
        }
    }

    /**
     * Opens the doodle over the current photo and hides the mark button. Undo and redo stay
     * disabled until the first stroke, when addItem enables undo.
     */
    private void onMarkDamageClick(View view) {
        showDoodle(ImageUtils.decodePath(photoItems.get(currentIndex).photoPath));
        setDoodleMode(false);
        doodleGoBack.setEnabled(false);
        doodleGoForward.setEnabled(false);
        doodleGuideLayout.setVisibility(View.VISIBLE);
    }

    private void onDoodleCloseClick(View view) {
        setDoodleMode(true);
    }

    private void onDoodleUndoClick(View view) {
        doodleView.undo();
    }

    private void onDoodleRedoClick(View view) {
        // A failed redo disables the forward button; a successful one is synced by the wrapper.
        if (!doodleView.redo(1)) {
            doodleGoForward.setEnabled(false);
        }
    }

    private static void onDoodleDeleteClick(View view) {
    }

    private void onDoodleSureClick(View view) {
        // Only a doodle still attached to the layout is handled. With strokes, save triggers
        // onSaved; with none, the screen returns to camera mode and no file is written.
        if (doodleView != null && doodleView.getParent() != null) {
            if (doodleView.getAllItem() != null && doodleView.getAllItem().size() > 0) {
                showProgressDialog("");
                doodleView.save();
            } else {
                setDoodleMode(true);
            }
        }
    }

    private void onMenuItemClick(View view, ClickInfo clickInfo) {
        if (menuLayoutManager.isScrollEnabled()) {
            setCurrentIndex(clickInfo.position);
        }
    }

    /**
     * Posted from onCreate so the camera opens after onCreate returns and the views are attached,
     * not during view setup.
     */
    private void onLayoutReady() {
        initCamera();
        showShadeTips();
    }

    private void deleteCurrentPhoto() {
        String path = photoItems.get(currentIndex).photoPath;
        if (!TextUtils.isEmpty(path)) {
            FileUtil.deleteFile(path);
        }
        // Clearing to "" is what refreshCurrentItem and confirmFinish treat as no photo.
        photoItems.get(currentIndex).photoPath = "";
    }

    /**
     * Leaves exactly one selected item, then hands the same list back to the adapter to redraw.
     */
    private void syncSelection() {
        for (int i = 0; i < photoItems.size(); i++) {
            photoItems.get(i).selected = (currentIndex == i);
        }
        menuAdapter.setData(photoItems);
    }

    @Override
    public void initViews() {
        // The super call finds cameraView, which initCamera needs later.
        super.initViews();
        photoPreview = findViewById(R.id.iv_capture);
        captureButton = findViewById(R.id.iv_camera_capture);
        menuText = findViewById(R.id.tv_camera_menu);
        menuList = findViewById(R.id.camera_menu_list_view);
        markDamageLayout = findViewById(R.id.layout_mark_damage);
        doodleLayout = findViewById(R.id.layout_doodle);
        shadeLayout = findViewById(R.id.camera_shade_layout);
        shadeImage = findViewById(R.id.iv_camera_shade);
        shadeText = findViewById(R.id.tv_camera_shade);
        cameraMenuLayout = findViewById(R.id.layout_camera_menu);
        doodleMenuLayout = findViewById(R.id.layout_doodle_menu);
        doodleMenuClose = findViewById(R.id.iv_doodle_menu_close);
        doodleGoBack = findViewById(R.id.tv_doodle_go_back);
        doodleGoForward = findViewById(R.id.tv_doodle_go_forward);
        doodleDelete = findViewById(R.id.tv_doodle_delete);
        doodleMenuSure = findViewById(R.id.tv_doodle_menu_sure);
        doodleGuideLayout = findViewById(R.id.layout_doodle_guide);
        doodleGuide = findViewById(R.id.tv_doodle_guide);
        doodleGuide.setText(getString(R.string.mark_damage_toast));
        flashButton = findViewById(R.id.iv_camera_flash);
    }

    /**
     * Saves to <storage root>/orderPhoto/<index>_<millis>.jpg, e.g. "2_<millis>.jpg" for index 2.
     * The old file is deleted and the path replaced only when the save succeeds. On failure the
     * item keeps its previous path even though the preview shows the new bitmap.
     */
    private void savePhoto(Bitmap bmp) {
        photoPreview.setImageBitmap(bmp);
        updateCaptureButton(true);
        StringBuilder path = new StringBuilder();
        path
                .append(PathUtils.getStorageRootDir())
                .append(File.separator)
                .append("orderPhoto")
                .append(File.separator)
                .append(currentIndex)
                .append("_")
                .append(TimeUtil.currentTimeMillis())
                .append(".jpg");
        if (ImageUtils.saveBitmapToPath(bmp, path.toString(), Bitmap.CompressFormat.JPEG)) {
            deleteCurrentPhoto();
            photoItems.get(currentIndex).photoPath = path.toString();
        }
    }

    private void setCurrentIndex(int i) {
        // Selecting the current item again does nothing, so it causes no redraw or preview reset.
        if (currentIndex == i) return;
        currentIndex = i;
        syncSelection();
        refreshCurrentItem();
    }

    /**
     * True shows the camera menu and mark button; false shows the doodle area and doodle menu. The
     * guide is always hidden.
     */
    private void setDoodleMode(boolean cameraMode) {
        doodleLayout.setVisibility(cameraMode ? View.GONE : View.VISIBLE);
        markDamageLayout.setVisibility(cameraMode ? View.VISIBLE : View.GONE);
        doodleGuideLayout.setVisibility(View.GONE);
        setCameraMode(cameraMode);
    }

    /**
     * Toggles only the two bottom menus; the doodle and mark layouts are left to the callers.
     */
    private void setCameraMode(boolean cameraMode) {
        cameraMenuLayout.setVisibility(cameraMode ? View.VISIBLE : View.GONE);
        doodleMenuLayout.setVisibility(cameraMode ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPhotoCaptured(Bitmap bitmap) {
        captureCount++;
        setMenuVisible(false);
        savePhoto(bitmap);
        CameraMenuItem menuItem = photoItems.get(currentIndex);
        if (menuItem.canMarkDamage) {
            menuItem.damageMarked = false;
            markDamageLayout.setVisibility(View.VISIBLE);
        } else {
            markDamageLayout.setVisibility(View.GONE);
        }
        flashButton.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // Views must be found before listeners bind, and items must load before the adapter
        // receives them.
        initViews();
        bindClickListeners();
        loadMenuItems();
        setupMenuList();
        cameraView.post(this::onLayoutReady);
    }

    /**
     * Keeps the undo and redo buttons in step with the doodle's item and redo counts after each
     * change, and hides the guide on the first stroke.
     */
    private class DoodleViewWrapper extends DoodleView {
        public DoodleViewWrapper(Context context, Bitmap bitmap, boolean isNewBmp, IDoodleListener listener) {
            super(context, bitmap, isNewBmp, listener);
        }

        @Override
        public boolean redo(int count) {
            boolean ret = super.redo(count);
            doodleGoForward.setEnabled(getRedoItemCount() > 0);
            doodleGoBack.setEnabled(getItemCount() > 0);
            return ret;
        }

        @Override
        public void clear() {
            super.clear();

            doodleGoBack.setEnabled(false);
            doodleGoForward.setEnabled(false);
        }

        @Override
        public boolean undo() {
            boolean ret = super.undo();
            doodleGoForward.setEnabled(getRedoItemCount() > 0);
            doodleGoBack.setEnabled(getItemCount() > 0);
            return ret;
        }

        @Override
        public void addItem(IDoodleItem item) {
            super.addItem(item);
            doodleGoForward.setEnabled(getRedoItemCount() > 0);
            doodleGoBack.setEnabled(true);
            doodleGuideLayout.setVisibility(View.GONE);
        }
    }
}
