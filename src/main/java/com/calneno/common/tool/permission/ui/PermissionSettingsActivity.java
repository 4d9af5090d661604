/*
 * Lists the permissions named in Params with their current state and what each is used for, plus
 * an optional link row at the end. Params arrive as a Serializable intent extra from launch.
 * onCreate sets up the list, and onResume rebuilds every row, so the states change after the user
 * returns from a system page. Rows are told apart by a null permission: permission rows go to
 * onPermissionClick, link rows to onLinkClick. Both are protected, so a subclass started through
 * launch can change what a tap does.
 */
package com.calneno.common.tool.permission.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calneno.common.R;
import com.calneno.common.tool.permission.PermissionBuilder;
import com.calneno.common.ui.AppActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the state of the permissions the app asks for, each with what it is used for. Tapping a
 * permission opens the system page where it is switched (the app's notification settings for
 * notifications); the states are read again whenever the page comes back. A link row ends the list.
 */
public class PermissionSettingsActivity extends AppActivity {

    /** What the page shows: the permissions and the link. */
    public static class Params implements Serializable {
        /**
         * Rows follow this order, and each string is also passed to hasPermissions to get that
         * row's state.
         */
        public String[] permissions;
        /**
         * Null means no link row is shown.
         */
        public String url;
        public String linkName;
        public String linkDescription;
    }

    private static final String EXTRA_PARAMS = "permission_settings_params";

    private Params params;
    private PermissionAdapter adapter;

    /**
     * Fills the link's name and description from resources, so callers only supply the permissions
     * and the url.
     */
    public static Params buildParams(Context context, String[] permissions, String url) {
        Params params = new Params();
        params.permissions = permissions;
        params.url = url;
        params.linkName = context.getString(R.string.common_permission_privacy);
        params.linkDescription = context.getString(R.string.common_permission_privacy_desc);
        return params;
    }

    /**
     * page lets a subclass be started; the params still travel under EXTRA_PARAMS, which onCreate
     * reads.
     */
    public static void launch(Context context, Class<? extends PermissionSettingsActivity> page, Params params) {
        Intent intent = new Intent(context, page);
        intent.putExtra(EXTRA_PARAMS, params);
        // Starting an activity from a context that is not an activity needs a new task.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        params = (Params) getIntent().getSerializableExtra(EXTRA_PARAMS);
        // Without params, the page shows an empty list instead of failing on a null array.
        if (params == null) {
            params = new Params();
            params.permissions = new String[0];
        }
        // Set before setContentView so onToolbarCreated can copy the title into the app bar when
        // the bar is built.
        setTitle(R.string.common_permission_settings_title);
        setContentView(R.layout.common_activity_permission_settings);
        RecyclerView list = findViewById(R.id.common_permission_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PermissionAdapter((view, item) -> {
            if (item.permission != null) {
                onPermissionClick(view, item);
            } else {
                onLinkClick(view, item);
            }
        });
        list.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first, which is what fills the list after onCreate.
        adapter.setItems(buildItems());
    }

    private List<PermissionAdapter.PermissionItem> buildItems() {
        List<PermissionAdapter.PermissionItem> items = new ArrayList<>();
        for (String permission : params.permissions) {
            PermissionAdapter.PermissionItem item = new PermissionAdapter.PermissionItem();
            item.permission = permission;
            // Holds a name resource and a description resource, where 0 means none.
            int[] texts = textsOf(permission);
            // For a permission outside textsOf, such as android.permission.BLUETOOTH_CONNECT, the
            // raw permission string becomes the name and the description is empty.
            item.name = texts[0] != 0 ? getString(texts[0]) : permission;
            item.description = texts[1] != 0 ? getString(texts[1]) : "";
            // For POST_NOTIFICATIONS this reads the app's notification switch rather than the
            // permission itself.
            item.granted = PermissionBuilder.hasPermissions(this, permission);
            items.add(item);
        }
        if (params.url != null) {
            PermissionAdapter.PermissionItem link = new PermissionAdapter.PermissionItem();
            link.name = params.linkName;
            link.description = params.linkDescription;
            link.url = params.url;
            items.add(link);
        }
        return items;
    }

    private static int[] textsOf(String permission) {
        // Both location permissions share one pair of texts, as do the three storage ones, so each
        // permission added by storage() gets its own row with the same texts.
        switch (permission) {
            case Manifest.permission.POST_NOTIFICATIONS:
                return new int[]{R.string.common_permission_name_notification, R.string.common_permission_desc_notification};
            case Manifest.permission.READ_PHONE_STATE:
                return new int[]{R.string.common_permission_name_phone, R.string.common_permission_desc_phone};
            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return new int[]{R.string.common_permission_name_location, R.string.common_permission_desc_location};
            case Manifest.permission.READ_MEDIA_IMAGES:
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return new int[]{R.string.common_permission_name_storage, R.string.common_permission_desc_storage};
            case Manifest.permission.CAMERA:
                return new int[]{R.string.common_permission_name_camera, R.string.common_permission_desc_camera};
            case Manifest.permission.RECORD_AUDIO:
                return new int[]{R.string.common_permission_name_microphone, R.string.common_permission_desc_microphone};
            default:
                // {0, 0} means no texts; buildItems falls back to the permission name.
                return new int[]{0, 0};
        }
    }

    /**
     * Opens the system page where the permission is switched: the app's notification settings for
     * notifications, its details page for the others.
     */
    protected void onPermissionClick(View view, PermissionAdapter.PermissionItem item) {
        Intent intent;
        if (Manifest.permission.POST_NOTIFICATIONS.equals(item.permission)) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null));
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When the device has no such page, the general settings page opens instead.
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    /** Opens the link in a browser. */
    protected void onLinkClick(View view, PermissionAdapter.PermissionItem item) {
        // When no app can open the url, the tap does nothing.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.url)));
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
