/*
 * Shows a non-cancellable dialog that lists permission items from PermissionData and closes only
 * on confirm. Static helpers decide what to request and when. collectPermissions builds the data
 * by comparing a stored version against currentVersion and by asking the system about rationale.
 * markRequested stores the version and the current time, which needsVersionUpgrade, isFirstRequest
 * and isRequestExpired read back through SpUtil.
 */
package com.zentafen.m.feature.launch;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentafen.m.R;
import com.zentafen.m.view.dialog.BaseDialog;
import com.calneno.common.tool.permission.PermissionBuilder;
import com.calneno.common.tool.permission.PermissionChecker;
import com.calneno.common.util.DensityUtils;
import com.calneno.common.util.SpUtil;
import com.calneno.common.util.TimeUtil;
import com.calneno.common.widget.recyclerview.BaseRecyclerAdapter;

/**
 * 权限说明弹窗
 */

public class PermissionDialog extends BaseDialog {
    private static final String versionKey = "Permission_VERSION";
    private static final String lastRequestTimeKey = "Permission_Request_Last_Time";

    /**
     * A stored version below this value makes needsVersionUpgrade true, and markRequested writes
     * it; raising it makes every listed permission be collected again.
     */
    private static final int currentVersion = 2;

    @Deprecated
    public PermissionDialog(Activity activity, PermissionData permissions) {
        super(activity);
        // Both fields are used in onCreate, where permissions must not be null.
        this.activity = activity;
        this.permissions = permissions;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected int getDialogWidth() {
        return DensityUtils.dp2px(300);
    }

    @Override
    protected View createContentView(ViewGroup view) {
        return View.inflate(getContext(), R.layout.dialog_permission, null);
    }

    private Activity activity;

    private PermissionData permissions;


    /**
     * Only dismisses; no permission is requested here.
     */
    private void onConfirmClick(View clickedView) {
        dismiss();
    }

    /**
     * @return true-版本升级了，需要弹授权弹窗
     */
    public static boolean needsVersionUpgrade() {
        // A missing key reads as 0, so a version never stored counts as an upgrade (0 < 2).
        return SpUtil.getInt(versionKey, 0) < currentVersion;
    }

    //是否第一次请求权限
    public static boolean isFirstRequest() {
        // The key is written only by markRequested.
        return !SpUtil.contains(lastRequestTimeKey);
    }

    /**
     * 收集可能需要申请的权限信息，用于弹出授权弹窗
     */
    public static PermissionData collectPermissions(Activity activity) {
        // When an upgrade is due, every listed permission is collected whatever its grant state.
        final boolean shouldRequest = PermissionDialog.needsVersionUpgrade();
        PermissionData permissions = new PermissionData();

        // 定位权限
        if (shouldRequest(activity, Manifest.permission.ACCESS_FINE_LOCATION, shouldRequest)) {
            PermissionData.PermissionItem item = new PermissionData.PermissionItem();
            item.img = R.drawable.icon_permission_location;
            item.name = R.string.common_permission_location;
            item.description = R.string.permission_location_desc;

            // The item and its permission string are added together, keeping both lists
            // index-aligned; required is left false, so the badge stays hidden.
            permissions.permissionItems.add(item);
            permissions.permissionStrs.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        // May be empty when nothing qualifies.
        return permissions;

    }

    /**
     * 判断权限是否应该申请
     */
    private static boolean shouldRequest(Activity activity, String permission, boolean shouldReq) {
        // 需要重新申请，或者检测到需要说明的请求
        return shouldReq || (!PermissionBuilder.hasPermissions(activity, permission) &&
                PermissionChecker.shouldShowRationale(activity, permission));
    }

    public static boolean isRequestExpired() {
        // With no stored time, lastTime is 0, so the request counts as expired.
        long lastTime = SpUtil.getLong(lastRequestTimeKey, 0);
        // Expired means more than two days since the last request: 47 hours gives false, 49 hours
        // gives true.
        return (TimeUtil.currentTimeMillis() - lastTime) > DateUtils.DAY_IN_MILLIS * 2;
    }

    public static void markRequested() {
        // Writes both values, so afterwards needsVersionUpgrade and isFirstRequest return false
        // and the two-day window restarts.
        SpUtil.putInt(versionKey, currentVersion);
        SpUtil.putLong(lastRequestTimeKey, TimeUtil.currentTimeMillis());
    }

    static class PermissionAdapter extends BaseRecyclerAdapter<PermissionData.PermissionItem> {

        PermissionAdapter(Context context) {
            super(context);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row inflates item_permission and receives the adapter's item click listener.
            return new PermissionViewHolder(R.layout.item_permission, parent, itemClickListener);
        }

        static class PermissionViewHolder extends BaseRecyclerHolder<PermissionData.PermissionItem> {
            private ImageView icon;
            private TextView permissionName;
            private TextView descriptionView;
            private TextView requiredBadge;

            PermissionViewHolder(int resId, @NonNull ViewGroup parent, OnItemClickListener listener) {
                super(resId, parent, listener);
            }

            @Override
            public void initViews() {
                // Views are looked up once per holder and reused by every bindData call.
                icon = findView(R.id.iv);
                permissionName = findView(R.id.permission);
                descriptionView = findView(R.id.description);
                requiredBadge = findView(R.id.required);
            }

            @Override
            public void bindData(Context context, int position, PermissionData.PermissionItem item) {
                // The item fields are resource ids, resolved through the given context.
                icon.setImageResource(item.img);
                permissionName.setText(context.getString(item.name));
                descriptionView.setText(context.getString(item.description));
                // The badge shows only for required items.
                requiredBadge.setVisibility(item.required ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int width = getDialogWidth();
        setContentView(createContentView(null), new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

        RecyclerView rv = findViewById(R.id.recyclerView);
        // Vertical list of the items set on the adapter below.
        rv.setLayoutManager(new LinearLayoutManager(activity));
        BaseRecyclerAdapter<PermissionData.PermissionItem> adapter = new PermissionAdapter(activity);
        adapter.setData(permissions.permissionItems);
        rv.setAdapter(adapter);

        findViewById(R.id.confirmTv).setOnClickListener(this::onConfirmClick);

    }
}
