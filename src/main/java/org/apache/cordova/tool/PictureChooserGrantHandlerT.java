/*
 * Holds the chooser, two int values and the plugin captured when a permission request starts. On
 * onAllGranted it forwards them in constructor order, followed by the granted list, to
 * PictureChooser.onPermissionGrantedC.
 */
package org.apache.cordova.tool;

import com.calneno.common.tool.permission.PermissionCallback;
import com.calneno.common.tool.permission.PermissionCallbackDefaults;

import java.util.List;

import org.apache.cordova.CordovaPlugin;

public final class PictureChooserGrantHandlerT implements PermissionCallback {
    public final PictureChooser chooser;
    public final int intValue1;
    public final int intValue2;
    public final CordovaPlugin plugin;

    public PictureChooserGrantHandlerT(PictureChooser pictureChooser, int intValue1, int intValue2, CordovaPlugin cordovaPlugin) {
        this.chooser = pictureChooser;
        this.intValue1 = intValue1;
        this.intValue2 = intValue2;
        this.plugin = cordovaPlugin;
    }

    @Override
    public final void onAllGranted(List list) {
        PictureChooser.onPermissionGrantedC(this.chooser, this.intValue1, this.intValue2, this.plugin, list);
    }

    /**
     * Partial grants get the library's default behaviour through PermissionCallbackDefaults and do
     * not reach PictureChooser.
     */
    @Override
    public void onGranted(List list, boolean all) {
        PermissionCallbackDefaults.onGranted(this, list, all);
    }
}
