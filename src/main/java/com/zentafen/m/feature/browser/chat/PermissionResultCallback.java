package com.zentafen.m.feature.browser.chat;

import com.calneno.common.tool.permission.PermissionRequestCallback;
import com.calneno.common.tool.permission.PermissionRequestHelper;

import java.util.List;

/**
 * Sends grant results to ChatModel.handleGranted with the stored target. Denials go to
 * PermissionRequestHelper.
 */
public final class PermissionResultCallback implements PermissionRequestCallback {
  public final ChatModel target;

  public PermissionResultCallback(ChatModel target) {
    this.target = target;
  }

  @Override
  public void onDenied(List permissions, boolean neverAskAgain, boolean allDenied) {
    PermissionRequestHelper.onDenied(this, permissions, neverAskAgain, allDenied);
  }

  @Override
  public final void onGranted(List grantedPermissions, boolean allGranted) {
    ChatModel.handleGranted(target, grantedPermissions, allGranted);
  }
}
