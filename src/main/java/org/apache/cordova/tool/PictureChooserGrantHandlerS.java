/*
 * Holds the chooser and the plugin until the permission library calls onAllGranted, then hands
 * both and the granted list to PictureChooser.onPermissionGrantedB. Partial grants go through
 * PermissionCallbackDefaults.onGranted with this instance, and the final fields never change.
 */
package org.apache.cordova.tool;

import com.calneno.common.tool.permission.PermissionCallback;
import com.calneno.common.tool.permission.PermissionCallbackDefaults;

import java.util.List;

import org.apache.cordova.CordovaPlugin;

public final class PictureChooserGrantHandlerS implements PermissionCallback {
    public final PictureChooser chooser;
    public final CordovaPlugin plugin;

    public PictureChooserGrantHandlerS(PictureChooser pictureChooser, CordovaPlugin cordovaPlugin) {
        this.chooser = pictureChooser;
        this.plugin = cordovaPlugin;
    }

    @Override
    public final void onAllGranted(List list) {
        PictureChooser.onPermissionGrantedB(this.chooser, this.plugin, list);
    }

    @Override
    public void onGranted(List list, boolean all) {
        PermissionCallbackDefaults.onGranted(this, list, all);
    }
}
