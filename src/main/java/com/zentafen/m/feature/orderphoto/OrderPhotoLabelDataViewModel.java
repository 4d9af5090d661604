/*
 * Lets the user take or pick photos for a tapped photo label, turns the chosen pictures into label
 * data through a background task, and sends the result to observers through one ActionLiveData.
 * One ImageChooser is kept per calling activity, and that activity must forward its results
 * through handleActivityResult so the chooser receives them. A second path collects viewer items
 * into a pending LabelData through addPhotoLabel and sends the batch when asked to immediately or
 * on flushPendingLabel. Both paths and postUpdateAction share the same LiveData, so observers see
 * picked labels, batched labels and update actions on one stream.
 */
package com.zentafen.m.feature.orderphoto;

import android.app.Activity;
import android.content.Intent;

import androidx.lifecycle.ViewModel;

import model.LabelData;
import model.PhotoData;

import com.zentafen.m.R;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.feature.mediaviewer.MediaViewerItem;
import com.zentafen.m.feature.orderphoto.v2.camera.CameraActivity;
import com.zentafen.m.tool.image.ImageChooser;
import com.calneno.common.framework.concurrent.BackgroundTask;
import com.calneno.common.framework.livevw.ActionEvent;
import com.calneno.common.framework.livevw.ActionLiveData;
import com.calneno.common.tool.filesys.PicturePicker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 保存选择的标签信息，处理照片转换为标签数据逻辑
 */
public class OrderPhotoLabelDataViewModel extends ViewModel {

    /**
     * 标签数据更新动作ID
     */
    public static final int ACTION_UPDATE = 100;

    /**
     * 标签数据
     */
    private ActionLiveData<LabelData> liveData = new ActionLiveData<>();

    /**
     * 标签拍摄功能提示
     */
    private String[] cameraTips;
    /**
     * 照片选择器，弹窗选择拍摄或相册
     */
    private ImageChooser imagePicker;
    /**
     * 照片选择器所属的页面
     */
    private WeakReference<Activity> pickerActivity;

    /**
     * 待处理的标签数据
     */
    private LabelData pendingLabel;

    /**
     * 选择照片并转换为标签数据
     *
     * @param activity    上下文
     * @param label       点击的标签
     * @param maxCount    最多可选择照片数
     * @param customCamera 是否使用自定义相机
     */
    public void pickPhotos(final Activity activity,
                           final PhotoData label,
                           final int maxCount,
                           boolean customCamera) {

        // A weak reference that has been cleared returns null, which also counts as a change and
        // rebuilds the chooser.
        if (imagePicker == null || pickerActivity == null || pickerActivity.get() != activity) {
            // The picker is created again whenever the calling activity changes, so it always
            // launches from the current activity.
            pickerActivity = new WeakReference<>(activity);
            imagePicker = new ImageChooser(activity) {
                @Override
                public void goCustomCamera() {
                    // The custom camera result comes back to the activity under
                    // ACTION_GET_PIC_FROM_CUSTOM_CAMERA and reaches the chooser only through
                    // handleActivityResult.
                    Intent intent = new Intent(activity, CameraActivity.class);
                    activity.startActivityForResult(intent, PicturePicker.ACTION_GET_PIC_FROM_CUSTOM_CAMERA);
                }
            };
        }

        // The first option text names the custom or the system camera to match the flag; the album
        // text is the same in both cases.
        if (customCamera) {
            cameraTips = new String[]{
                    MainApplication.getInstance().getResources().getString(R.string.use_custom_camera_tips),
                    MainApplication.getInstance().getResources().getString(R.string.use_custom_album_tips),
            };
        } else {
            cameraTips = new String[]{
                    MainApplication.getInstance().getResources().getString(R.string.use_system_camera_tips),
                    MainApplication.getInstance().getResources().getString(R.string.use_custom_album_tips),
            };
        }

        imagePicker.setCustomOptions(cameraTips);
        //设置是否使用自定义相机
        imagePicker.setUseCustomCamera(customCamera);
        //启动照片选择
        imagePicker.getPictures(4, maxCount, 0, (useCustomCamera, paths) -> {
            // The tapped label is captured here so that the picked pictures are tagged with it.
            onPhotosPicked(label, useCustomCamera, paths);
        });
    }

    /**
     * 处理用户选择或拍摄的所有照片
     *
     * @param label 标签
     * @param customCamera 是否使用自定义相机
     * @param images 照片
     */
    private void onPhotosPicked(final PhotoData label, final boolean customCamera, final List images) {
        // A null or empty selection starts no task and publishes nothing.
        if (images != null && images.size() > 0) {
            // Runs PhotoLabelTask through BackgroundTask and publishes the LabelData it returns.
            BackgroundTask.of(new PhotoLabelTask(this, label, images)).setCallback(labelData -> {
                publishLabel(labelData);
            }).build().execute();
        }
    }

    /**
     * 抛送标签数据
     * @param labelData 待抛送的标签数据
     */
    private void publishLabel(LabelData labelData) {
        getLiveData().send(labelData);
    }

    /**
     * 获取标签数据LiveData
     * @return LiveData
     */
    public ActionLiveData<LabelData> getLiveData() {
        return liveData;
    }

    /**
     * 抛送标签数据更新动作
     */
    public void postUpdateAction() {
        // Posts an event with ACTION_UPDATE and no arguments, unlike the label paths, which use
        // send.
        getLiveData().postValue(new ActionEvent<>(ACTION_UPDATE, new Object[0]));
    }

    /**
     * 处理相关的页面处理后的结果
     *
     * @param requestCode 请求ID
     * @param resultCode  结果ID
     * @param data        结果数据
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before the first pickPhotos call are ignored, because no chooser
        // exists yet.
        if (imagePicker != null) {
            imagePicker.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void clearPendingLabel() {
        // Sends the batch and then drops it, so the next addPhotoLabel starts a fresh LabelData.
        getLiveData().send(pendingLabel);
        pendingLabel = null;
    }

    public void flushPendingLabel(Activity activity) {
        if (pendingLabel != null) {
            // Adds no photo and sends what is pending at once; with nothing pending it does
            // nothing.
            addPhotoLabel(activity, null, true);
        }
    }

    /**
     * 触发标签缓存更新事件
     */
    public PhotoData addPhotoLabel(Activity activity, MediaViewerItem item, boolean immediately) {
        // Calls with immediately set to false keep adding to this same LabelData until it is sent.
        if (pendingLabel == null) {
            pendingLabel = new LabelData();
        }
        PhotoData postedPhoto = null;
        if (item != null) {
            // The item id must have at least six parts separated by "_", in the order order,
            // category, action, label, import time, id. For example, "o_c_a_l_t_p" gives orderId
            // "o" and id "p". Fewer parts throws.
            // -1 keeps a trailing empty id, which photos not yet given a server id have.
            String[] paths = item.getId().split("_", -1);
            String orderId = paths[0];
            String catId = paths[1];
            String actionId = paths[2];
            String labelId = paths[3];
            String timeImport = paths[4];
            String id = paths[5];

            // eventId 2 marks labels gathered here, while PhotoLabelTask produces eventId 1. The
            // category, action and label ids come from the most recent item.
            pendingLabel.eventId = 2;
            pendingLabel.categoryId = catId;
            pendingLabel.actionId = actionId;
            pendingLabel.labelId = labelId;
            // The list is reused across calls, so every item added before the send is kept.
            List<PhotoData> postedPhotos = pendingLabel.photos;
            if (postedPhotos == null) {
                postedPhotos = new ArrayList<>();
            }
            postedPhoto = new PhotoData();
            postedPhoto.orderId = orderId;
            postedPhoto.categoryId = catId;
            postedPhoto.actionId = actionId;
            postedPhoto.labelId = labelId;
            postedPhoto.timeImport = timeImport;
            postedPhoto.id = id;
            postedPhotos.add(postedPhoto);
            pendingLabel.photos = postedPhotos;
        }

        if (immediately) {
            // The send is posted to the UI thread. pendingLabel grows right away but is cleared
            // only when the posted action runs.
            activity.runOnUiThread(() -> {
                clearPendingLabel();
            });
        }
        // Null when no item was given, as in flushPendingLabel.
        return postedPhoto;
    }
}
