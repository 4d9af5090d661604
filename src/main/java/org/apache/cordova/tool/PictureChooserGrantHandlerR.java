/*
 * Carries the chooser, a boolean flag, a callback id and the plugin from the point where a
 * permission request is made to the library's all-granted callback. At that callback it passes
 * them, with the granted list, to PictureChooser.onPermissionGrantedA. Partial grants go to the
 * library's default handling instead.
 */
package org.apache.cordova.tool;

import com.calneno.common.tool.permission.PermissionCallback;
import com.calneno.common.tool.permission.PermissionCallbackDefaults;

import java.util.List;

import org.apache.cordova.CordovaPlugin;

public final class PictureChooserGrantHandlerR implements PermissionCallback {
    public final PictureChooser chooser;
    public final boolean flag;
    public final String callbackId;
    public final CordovaPlugin plugin;

    public PictureChooserGrantHandlerR(PictureChooser pictureChooser, boolean flag, String callbackId, CordovaPlugin cordovaPlugin) {
        this.chooser = pictureChooser;
        this.flag = flag;
        this.callbackId = callbackId;
        this.plugin = cordovaPlugin;
    }

    @Override
    public final void onAllGranted(List list) {
        PictureChooser.onPermissionGrantedA(this.chooser, this.flag, this.callbackId, this.plugin, list);
    }

    @Override
    public void onGranted(List list, boolean all) {
        PermissionCallbackDefaults.onGranted(this, list, all);
    }
}
