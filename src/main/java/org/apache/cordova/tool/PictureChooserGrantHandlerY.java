/*
 * Captures the chooser, two ints, two booleans, two strings and the plugin when a permission
 * request starts. On onAllGranted it passes them with the granted list to
 * PictureChooser.onPermissionGrantedD. The fields are final, so the captured values cannot change
 * between the request and the callback.
 */
package org.apache.cordova.tool;

import com.calneno.common.tool.permission.PermissionCallback;
import com.calneno.common.tool.permission.PermissionCallbackDefaults;

import java.util.List;

import org.apache.cordova.CordovaPlugin;

public final class PictureChooserGrantHandlerY implements PermissionCallback {
    public final PictureChooser chooser;
    public final int intValue1;
    public final int intValue2;
    public final boolean boolValue1;
    public final boolean boolValue2;
    public final String stringValue1;
    public final String stringValue2;
    public final CordovaPlugin plugin;

    public PictureChooserGrantHandlerY(PictureChooser pictureChooser, int intValue1, int intValue2, boolean boolValue1, boolean boolValue2, String stringValue1, String stringValue2, CordovaPlugin cordovaPlugin) {
        this.chooser = pictureChooser;
        this.intValue1 = intValue1;
        this.intValue2 = intValue2;
        this.boolValue1 = boolValue1;
        this.boolValue2 = boolValue2;
        this.stringValue1 = stringValue1;
        this.stringValue2 = stringValue2;
        this.plugin = cordovaPlugin;
    }

    @Override
    public final void onAllGranted(List list) {
        // Argument order must match onPermissionGrantedD exactly; swapping the two ints, booleans
        // or strings still compiles but passes values to the wrong parameters.
        PictureChooser.onPermissionGrantedD(this.chooser, this.intValue1, this.intValue2, this.boolValue1, this.boolValue2, this.stringValue1, this.stringValue2, this.plugin, list);
    }

    @Override
    public void onGranted(List list, boolean all) {
        PermissionCallbackDefaults.onGranted(this, list, all);
    }
}
