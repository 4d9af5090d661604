package com.zentafen.m.feature.browser.chat;

import com.calneno.common.tool.permission.PermissionGrantCallback;
import com.calneno.common.tool.permission.PermissionGrantHelper;

import java.util.List;

/**
 * Sends the all-granted result to the static ChatModel handler, passing the ChatModel given at
 * construction.
 */
public final class AllGrantedCallback implements PermissionGrantCallback {
  public final ChatModel target;

  public AllGrantedCallback(ChatModel target) {
    this.target = target;
  }

  @Override
  public final void onAllGranted(List grantedPermissions) {
    ChatModel.handleAllGranted(target, grantedPermissions);
  }

  @Override
  public void onGranted(List permissions, boolean all) {
    // Partial grants go to the helper and are not handled here.
    PermissionGrantHelper.onGranted(this, permissions, all);
  }
}
