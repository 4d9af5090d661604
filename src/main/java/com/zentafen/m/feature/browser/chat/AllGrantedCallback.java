/*
 * Adapts the library's grant callback to ChatModel: a full grant goes to
 * ChatModel.handleAllGranted with the stored target. onGranted is left to
 * PermissionCallbackDefaults, passing this object.
 */
package com.zentafen.m.feature.browser.chat;

import com.calneno.common.tool.permission.PermissionCallback;
import com.calneno.common.tool.permission.PermissionCallbackDefaults;

import java.util.List;

public final class AllGrantedCallback implements PermissionCallback {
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
    PermissionCallbackDefaults.onGranted(this, permissions, all);
  }
}
