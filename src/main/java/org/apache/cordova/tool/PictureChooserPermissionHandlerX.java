/*
 * Routes the permission library's onDenied callback to PictureChooser.onPermissionDeniedE with the
 * stored chooser, the denied list and the flag. onDeniedResult is left to the library's default
 * implementation.
 */
package org.apache.cordova.tool;

import com.calneno.common.tool.permission.PermissionDeniedCallback;
import com.calneno.common.tool.permission.PermissionDeniedCallbackDefaults;

import java.util.List;

public final class PictureChooserPermissionHandlerX implements PermissionDeniedCallback {
    public final PictureChooser chooser;

    public PictureChooserPermissionHandlerX(PictureChooser pictureChooser) {
        this.chooser = pictureChooser;
    }

    @Override
    public void onDeniedResult(List permissions, boolean firstFlag, boolean secondFlag) {
        PermissionDeniedCallbackDefaults.onDeniedResult(this, permissions, firstFlag, secondFlag);
    }

    /**
     * Keeps only the chooser; the list and flag arrive fresh with each call.
     */
    @Override
    public final void onDenied(List permissions, boolean flag) {
        PictureChooser.onPermissionDeniedE(this.chooser, permissions, flag);
    }
}
