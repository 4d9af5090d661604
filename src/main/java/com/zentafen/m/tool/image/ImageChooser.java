/*
 * Customizes a Cordova picture chooser so the camera-or-album choice appears as a menu in the
 * app's own dialog, and album picking opens the app's ChoosePhotoActivity. Both goChooser2
 * overrides route to one dialog builder and pass along the plugin when one is given. The chosen
 * row then calls the base class's album or camera method, with or without that plugin, and
 * dismissing the dialog calls cancel().
 */
package com.zentafen.m.tool.image;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zentafen.m.R;
import com.zentafen.m.feature.imageviewer.ChoosePhotoActivity;
import com.zentafen.m.view.dialog.MenuDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.tool.PictureChooser;

public class ImageChooser extends PictureChooser {
    private String[] customOptions;

    public ImageChooser(Activity activity) {
        super(activity);
    }

    /**
     * Replaces the default menu labels only when the array holds at least two entries; the entry
     * at index 1 acts as the album option.
     */
    public void setCustomOptions(String[] customOptions) {
        this.customOptions = customOptions;
    }


    @Override
    protected Intent getCustomAlbumIntent(Context activity, int maxNumber, int minNumber,
                                          boolean genVideoThumb, boolean ordered,
                                          String title, String doneButtonText) {
        // Builds the intent from the chooser's own activity rather than the passed context.
        return ChoosePhotoActivity.createIntent(mActivity,
                maxNumber, minNumber,
                genVideoThumb, ordered,
                title, doneButtonText);
    }

    //--------------------弹框选择相机或相册------------------------------------------------------
    @Override
    protected void goChooser2(String title, int maxNumber, int minNumber) {
        showOptionsDialog(null, title, maxNumber, minNumber);
    }

    @Override
    protected void goChooser2(CordovaPlugin gellaryContext, String title, int maxNumber, int minNumber) {
        showOptionsDialog(gellaryContext, title, maxNumber, minNumber);
    }

    private void showOptionsDialog(CordovaPlugin gellaryContext, String title, int maxNumber, int minNumber) {
        MenuDialog menuDialog = new MenuDialog(mActivity);
        menuDialog.setHeaderTitle(title);
        // Default labels come from a string array resource.
        String[] options = mActivity.getResources().getStringArray(R.array.pick_image_options);
        if (customOptions != null && customOptions.length >= 2) {
            options = customOptions;
        }
        int blueColor = ContextCompat.getColor(mActivity, R.color.zzc_blue_254fcb);
        //底部取消按钮
        menuDialog.setCancelItem(true, new MenuDialog.MenuItem2(mActivity.getString(R.string.common_cancel), blueColor, 0, true));
        //拍摄、 相册 等按钮
        List<MenuDialog.MenuItem2> itemList = new ArrayList<>();
        for (String item : options) {
            MenuDialog.MenuItem2 item1 = new MenuDialog.MenuItem2(item, blueColor, 0, true);
            itemList.add(item1);
        }
        menuDialog.setItems(itemList);
        menuDialog.setOnItemClickListener((absListViewDialog, view, position) ->
                onOptionClicked(gellaryContext, maxNumber, minNumber, absListViewDialog, view, position));
        menuDialog.setOnCancelListener(this::onDialogCancel);
        menuDialog.show();
    }

    /**
     * Row 1 opens the album; every other row, including row 0 and any extra custom rows, opens the
     * camera.
     */
    private void onOptionClicked(CordovaPlugin gellaryContext, int maxNumber, int minNumber, MenuDialog absListViewDialog, View view, int position) {
        if (position == 1) {
            if (gellaryContext == null) {
                goAlbum(maxNumber, minNumber);
            } else {
                goAlbum(gellaryContext, maxNumber, minNumber);
            }
        } else {
            if (gellaryContext == null) {
                goCamera();
            } else {
                goCamera(gellaryContext);
            }
        }
    }

    private void onDialogCancel(DialogInterface dialog) {
        cancel();
    }
}
