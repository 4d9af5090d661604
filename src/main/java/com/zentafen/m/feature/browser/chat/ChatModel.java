/*
 * Opens the photo picker or camera for a chat page's "more" item once its permissions are granted,
 * and passes the picture back to a listener. The waiting item sits in pendingItem, and the static
 * handlers open it when the permission callbacks call them with the model. The host activity must
 * forward its onActivityResult here for the result to reach the listener.
 */
package com.zentafen.m.feature.browser.chat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * The "more" panel of a chat page: an item (photo, camera) first needs its permissions; once they
 * are granted (AllGrantedCallback / PermissionResultCallback report here) the picker or camera
 * opens, and its result goes to the listener.
 */
public class ChatModel {

    /**
     * Distinct request codes let onActivityResult tell a picked photo from a camera picture.
     */
    public static final int REQUEST_CODE_PHOTO = 0x3101;
    public static final int REQUEST_CODE_CAMERA = 0x3102;

    private final Activity activity;
    private final ResultListener listener;
    /** The item whose permissions are being asked for. */
    private InputMoreItem pendingItem;

    public ChatModel(Activity activity, ResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * The granted list is not inspected; any all-granted report opens the waiting item.
     */
    public static void handleAllGranted(ChatModel model, List grantedPermissions) {
        model.openPendingItem();
    }

    /**
     * Partial grants keep the item waiting.
     */
    public static void handleGranted(ChatModel model, List grantedPermissions, boolean allGranted) {
        if (allGranted) {
            model.openPendingItem();
        }
    }

    private void openPendingItem() {
        InputMoreItem item = pendingItem;
        // Cleared before opening, so a repeated grant report opens the picker or camera only once.
        pendingItem = null;
        if (item == null) {
            return;
        }
        // An item id that is neither photo nor camera is dropped without opening anything.
        if (TextUtils.equals(item.itemId, InputMoreItem.TYPE_PHOTO)) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            activity.startActivityForResult(intent, REQUEST_CODE_PHOTO);
        } else if (TextUtils.equals(item.itemId, InputMoreItem.TYPE_CAMERA)) {
            activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_CAMERA);
        }
    }

    /**
     * The picked photo or the taken picture, passed from the host activity.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or camera reports nothing, and neither does a model without a
        // listener. Other request codes are ignored too.
        if (resultCode != Activity.RESULT_OK || listener == null) {
            return;
        }
        if (requestCode == REQUEST_CODE_PHOTO) {
            listener.onResult(InputMoreItem.TYPE_PHOTO, data == null ? null : data.getData(), data);
        } else if (requestCode == REQUEST_CODE_CAMERA) {
            // With ACTION_IMAGE_CAPTURE and no output URI, the camera returns a small bitmap in
            // the extras, so getData is usually null here.
            listener.onResult(InputMoreItem.TYPE_CAMERA, data == null ? null : data.getData(), data);
        }
    }

    public interface ResultListener {
        /**
         * uri is null when the camera gave only a thumbnail (in data's "data" extra).
         */
        void onResult(String itemId, @Nullable Uri uri, @Nullable Intent data);
    }
}
