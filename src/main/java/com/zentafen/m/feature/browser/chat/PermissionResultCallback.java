/*
 * Adapts the library's permission-denied callback to ChatModel, holding the ChatModel instance it
 * reports to.
 */
package com.zentafen.m.feature.browser.chat;

import com.calneno.common.tool.permission.PermissionDeniedCallback;
import com.calneno.common.tool.permission.PermissionDeniedCallbackDefaults;

import java.util.List;

/**
 * Sends the refused permissions and the never-ask-again flag to ChatModel.handleGranted with the
 * stored target.
 */
public final class PermissionResultCallback implements PermissionDeniedCallback {
  public final ChatModel target;

  public PermissionResultCallback(ChatModel target) {
    this.target = target;
  }

  @Override
  public void onDeniedResult(List permissions, boolean neverAskAgain, boolean allDenied) {
    // The combined result goes to PermissionDeniedCallbackDefaults with this object.
    PermissionDeniedCallbackDefaults.onDeniedResult(this, permissions, neverAskAgain, allDenied);
  }

  @Override
  public final void onDenied(List deniedPermissions, boolean neverAskAgain) {
    // The target and never-ask-again flag are passed through unchanged with the denied list.
    ChatModel.handleGranted(target, deniedPermissions, neverAskAgain);
  }
}
