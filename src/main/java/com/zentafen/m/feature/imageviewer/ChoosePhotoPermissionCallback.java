/*
 * Forwards permission results for the photo-choosing screen: when every requested permission is
 * granted, the held activity and granted list go to a static handler on ChoosePhotoActivity, while
 * partial grants fall back to the library's default handling.
 */
package com.zentafen.m.feature.imageviewer;

import com.calneno.common.tool.permission.PermissionCallback;
import com.calneno.common.tool.permission.PermissionCallbackDefaults;

import java.util.List;

public final class ChoosePhotoPermissionCallback implements PermissionCallback {
   public final ChoosePhotoActivity activity;

   public ChoosePhotoPermissionCallback(ChoosePhotoActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onAllGranted(List list) {
      ChoosePhotoActivity.handleAllPermissionsGranted(activity, list);
   }

   @Override
   public void onGranted(List list, boolean all) {
      PermissionCallbackDefaults.onGranted(this, list, all);
   }
}
