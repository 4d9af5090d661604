/*
 * Serializable carrier for the permissions to request: PermissionItem entries for the dialog's
 * list and the matching manifest names, both filled in the same order by
 * PermissionDialog.collectPermissions.
 */
package com.zentafen.m.feature.launch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 将要申请的权限信息
 */

public class PermissionData implements Serializable {
    // 申请权限列表
    public List<PermissionItem> permissionItems = new ArrayList<>();
    public List<String> permissionStrs = new ArrayList<>();

    PermissionData(){}

    static class PermissionItem implements Serializable {
        int img; //图片资源
        int name; //权限名称
        int description; //权限描述
        boolean required; //不可跳过


        PermissionItem() {
        }
    }


}
