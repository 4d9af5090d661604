package org.apache.cordova.tool;

import com.calneno.common.tool.permission.PermissionGrantedCallback;
import com.calneno.common.tool.permission.PermissionGrantedCallbackDefaults;

import java.util.List;

import org.apache.cordova.CordovaPlugin;

/**
 * Grant callback that needs only the plugin; onAllGranted hands it and the granted list to
 * onPermissionGrantedB.
 */
public final class PictureChooserGrantHandlerS implements PermissionGrantedCallback {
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
        PermissionGrantedCallbackDefaults.onGranted(this, list, all);
    }
}
