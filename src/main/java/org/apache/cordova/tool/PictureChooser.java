/*
 * Extends PicturePicker so that camera, album and chooser requests can be started for a Cordova
 * plugin. startForResult routes the intent through the plugin's CordovaInterface when there is
 * one, and otherwise through the activity. goCamera, goAlbum and goChooser2 ask for permission
 * first, through handler objects built around this chooser and the request's arguments. The static
 * onPermissionGranted steps call the private launch methods, and every onPermissionDenied step
 * ends in cancel. Each launch sets mPictureFile where a capture needs it and turns any exception
 * into a toast and cancel.
 */
package org.apache.cordova.tool;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.calneno.common.R;
import com.calneno.common.tool.filesys.PicturePicker;
import com.calneno.common.tool.permission.PermissionBuilder;
import com.calneno.common.util.AppMarketUtils;
import com.calneno.common.util.ToastUtil;
import com.calneno.common.view.dialog.ListDialog;

import java.util.List;

import org.apache.cordova.CordovaPlugin;

/**
 * PicturePicker for pages with Cordova plugins: the camera, album and chooser can also be opened
 * for a plugin, so the result goes to that plugin's onActivityResult (which hands it to
 * {@link #onActivityResult}). Each request first asks its permission; the PictureChooser*Handler*
 * callbacks carry the request's arguments to the static steps below.
 */
public class PictureChooser extends PicturePicker {

    public PictureChooser(Activity activity) {
        super(activity);
    }

    /**
     * Camera for the plugin, after the CAMERA permission.
     */
    protected void goCamera(CordovaPlugin plugin) {
        // The grant handler carries this chooser and the plugin, so the eventual result returns to
        // that plugin.
        PermissionBuilder.with(mActivity).permission(Manifest.permission.CAMERA)
                .onGranted(new PictureChooserGrantHandlerS(this, plugin))
                .onDenied(new PictureChooserPermissionHandlerO(this))
                .request();
    }

    /**
     * The app's album (or the system one when getCustomAlbumIntent gives none) for the plugin,
     * after the storage permission.
     */
    protected void goAlbum(CordovaPlugin plugin, int maxNumber, int minNumber) {
        // maxNumber and minNumber travel with the grant handler to the album step.
        PermissionBuilder.with(mActivity).storage()
                .onGranted(new PictureChooserGrantHandlerT(this, maxNumber, minNumber, plugin))
                .onDenied(new PictureChooserPermissionHandlerQ(this))
                .request();
    }

    /**
     * A list to choose camera or album for the plugin; index 1 of pick_image_options is the album.
     */
    protected void goChooser2(CordovaPlugin plugin, String title, int maxNumber, int minNumber) {
        ListDialog listDialog = new ListDialog(mActivity);
        listDialog.setTitleText(title);
        // which == 1 opens the album; any other index, including 0, opens the camera.
        listDialog.setItems(mActivity.getResources().getStringArray(R.array.pick_image_options)).setOnItemSelectListener((dialog, which) -> {
            if (which == 1) {
                goAlbum(plugin, maxNumber, minNumber);
            } else {
                goCamera(plugin);
            }
        });
        // Cancelling the dialog ends the request without launching anything.
        listDialog.setOnCancelListener((dialog) -> cancel());
        listDialog.show();
    }

    private void startForResult(CordovaPlugin plugin, Intent intent, int requestCode) {
        // Through cordova, the result reaches the plugin's onActivityResult; without a plugin or
        // its cordova, the activity receives it instead.
        if (plugin != null && plugin.cordova != null) {
            plugin.cordova.startActivityForResult(plugin, intent, requestCode);
        } else {
            mActivity.startActivityForResult(intent, requestCode);
        }
    }

    private void launchChooser(boolean multi, String title, CordovaPlugin plugin) {
        try {
            // The capture intent is built from mPictureFile, so the file must be generated first.
            mPictureFile = mGenerator.generate(mActivity);
            Intent cameraIntent = AppMarketUtils.getCaptureIntent(mPictureFile);
            Intent documentIntent = AppMarketUtils.getContentIntent("image/*");
            // multi changes only the document picker; the camera intent stays the same.
            if (multi) {
                documentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            Intent chooser = Intent.createChooser(documentIntent, title);
            // The document picker is the chooser's main intent, and the camera is added as an
            // extra initial entry, so both appear in one list.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{cameraIntent});
            startForResult(plugin, chooser, ACTION_GET_PIC_FROM_CHOOSER);
        } catch (Exception e) {
            ToastUtil.show(mActivity.getString(R.string.common_permission_camera_failed));
            cancel();
        }
    }

    private void launchCamera(CordovaPlugin plugin) {
        // On the custom-camera path the plugin is not passed on, so the result does not go through
        // startForResult.
        if (getUseCustomCamera()) {
            goCustomCamera();
            return;
        }
        try {
            mPictureFile = mGenerator.generate(mActivity);
            startForResult(plugin, AppMarketUtils.getCaptureIntent(mPictureFile), ACTION_GET_PIC_FROM_CAMERA);
        } catch (Exception e) {
            ToastUtil.show(mActivity.getString(R.string.common_permission_camera_failed));
            cancel();
        }
    }

    private void launchAlbum(Intent customIntent, int maxNumber, CordovaPlugin plugin) {
        try {
            if (customIntent != null) {
                // maxNumber 1 uses the single-picture request code and any other value uses the
                // multi one; for example, maxNumber 9 gives ACTION_MULTI_PIC_FROM_ALBUM.
                startForResult(plugin, customIntent, maxNumber == 1 ? ACTION_GET_PIC_FROM_ALBUM : ACTION_MULTI_PIC_FROM_ALBUM);
            } else if (maxNumber == 1) {
                // Without a custom album intent, one picture uses the system pick intent, and more
                // use a content intent that allows multiple selection.
                startForResult(plugin, AppMarketUtils.getPickIntent(), ACTION_GET_PIC_FROM_ALBUM);
            } else {
                Intent intent = AppMarketUtils.getContentIntent("image/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startForResult(plugin, intent, ACTION_MULTI_PIC_FROM_ALBUM);
            }
        } catch (Exception e) {
            ToastUtil.show(mActivity.getString(R.string.common_permission_album_failed));
            cancel();
        }
    }

    private void onDenied(List<String> permissions, boolean neverAskAgain) {
        // Ends the request through cancel, whichever permissions were refused and whatever the
        // never-ask-again flag.
        cancel();
    }

    /* Steps the permission handlers continue with. */

    public static void onPermissionGrantedA(PictureChooser chooser, boolean multi, String title, CordovaPlugin plugin, List list) {
        // Opens the combined camera and document chooser for the plugin.
        chooser.launchChooser(multi, title, plugin);
    }

    public static void onPermissionGrantedB(PictureChooser chooser, CordovaPlugin plugin, List list) {
        // Camera step after the grant; launchCamera may switch to the custom camera.
        chooser.launchCamera(plugin);
    }

    public static void onPermissionGrantedC(PictureChooser chooser, int maxNumber, int minNumber, CordovaPlugin plugin, List list) {
        // When getCustomAlbumIntent returns null, launchAlbum falls back to the system intents.
        // Here video thumbnails and ordering are off, and title and button text are null.
        Intent custom = chooser.getCustomAlbumIntent(chooser.mActivity, maxNumber, minNumber, false, false, null, null);
        chooser.launchAlbum(custom, maxNumber, plugin);
    }

    public static void onPermissionGrantedD(PictureChooser chooser, int maxNumber, int minNumber, boolean genVideoThumb,
                                            boolean ordered, String title, String doneButtonText, CordovaPlugin plugin, List list) {
        // Like the step above, but passes the caller's thumbnail, ordering, title and button-text
        // choices to the custom album.
        Intent custom = chooser.getCustomAlbumIntent(chooser.mActivity, maxNumber, minNumber, genVideoThumb, ordered,
                title, doneButtonText);
        chooser.launchAlbum(custom, maxNumber, plugin);
    }

    public static void onPermissionDeniedA(PictureChooser chooser, List permissions, boolean neverAskAgain) {
        // All five denial steps share onDenied, so each ends the request the same way.
        chooser.onDenied(permissions, neverAskAgain);
    }

    public static void onPermissionDeniedB(PictureChooser chooser, List permissions, boolean neverAskAgain) {
        chooser.onDenied(permissions, neverAskAgain);
    }

    public static void onPermissionDeniedC(PictureChooser chooser, List permissions, boolean neverAskAgain) {
        chooser.onDenied(permissions, neverAskAgain);
    }

    public static void onPermissionDeniedD(PictureChooser chooser, List permissions, boolean neverAskAgain) {
        chooser.onDenied(permissions, neverAskAgain);
    }

    public static void onPermissionDeniedE(PictureChooser chooser, List permissions, boolean neverAskAgain) {
        chooser.onDenied(permissions, neverAskAgain);
    }
}
