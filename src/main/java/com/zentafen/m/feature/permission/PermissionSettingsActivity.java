/*
 * Opens a shared permission-settings screen configured for this app. The static start method
 * builds the launch parameters from a fixed list of runtime permissions and a privacy-clause page,
 * then launches this subclass. Permission taps keep the base behaviour, while link taps go through
 * the app's own URL router.
 */
package com.zentafen.m.feature.permission;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.zentafen.app.util.UrlRouter;
import com.calneno.common.tool.permission.ui.PermissionAdapter;

public class PermissionSettingsActivity extends com.calneno.common.tool.permission.ui.PermissionSettingsActivity {

  public static void start(Context context) {
    // The list always has five entries. On API 33 and above it asks for the image-media
    // permission, and on older releases for the external-storage read permission in that slot.
    launch(
        context,
        PermissionSettingsActivity.class,
        buildParams(
            context,
            new String[] {
              Manifest.permission.POST_NOTIFICATIONS,
              Manifest.permission.READ_PHONE_STATE,
              Manifest.permission.ACCESS_COARSE_LOCATION,
              Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                  ? Manifest.permission.READ_MEDIA_IMAGES
                  : Manifest.permission.READ_EXTERNAL_STORAGE,
              Manifest.permission.CAMERA,
            },
            "https://ccc-open.carrental.example/page/article?n=common.clause.crc.privacy"));
  }

  @Override
  protected void onPermissionClick(View view, PermissionAdapter.PermissionItem item) {
      super.onPermissionClick(view, item);
  }

  @Override
  protected void onLinkClick(View view, PermissionAdapter.PermissionItem item) {
      // Links open through UrlRouter, so app-internal routes and web pages are handled like any
      // other link in the app.
      UrlRouter.openUrl(this, item.url);
  }
}
