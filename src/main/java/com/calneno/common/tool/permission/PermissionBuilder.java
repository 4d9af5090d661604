/*
 * Gathers a set of runtime permissions through chained calls; request() then sorts them into held
 * and missing and reports the outcome to the granted and denied callbacks. Missing permissions go
 * either to PermissionRequestFragment, whose answer comes back through onResult, or to a system
 * settings page, and an optional confirmation dialog can come first. The app's notification switch
 * is treated as one more permission, POST_NOTIFICATIONS, on every Android version. The setters
 * only record state, so they must be called before request(). Every outcome passes through
 * deliver, which calls each callback only when its list is non-empty.
 */
package com.calneno.common.tool.permission;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.calneno.common.R;
import com.calneno.common.util.ContextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Asks for runtime permissions:
 * {@code PermissionBuilder.with(activity).permission(CAMERA).onGranted(...).onDenied(...).request()}.
 * <p>
 * Permissions already held are reported granted at once. Otherwise the system asks the user (after
 * an explanation the user confirms, with {@link #ack()}), or with {@link #toSettings()} the app's
 * settings page opens instead. Notifications count as granted when the app's notifications are on.
 */
public class PermissionBuilder {

    /** A result handed on to a caller. */
    public interface Callback<T> {
        void onResult(T result);
    }

    /**
     * Used both to check permissions and to find the activity that can show dialogs and host the
     * request fragment.
     */
    private final Context context;
    /**
     * Insertion order is kept and duplicates are dropped, so permission(CAMERA, CAMERA) asks once,
     * and the callback lists follow the order the permissions were added.
     */
    private final Set<String> permissions = new LinkedHashSet<>();
    /**
     * Makes the app's notification switch a condition on every version, even before Android 13,
     * when notification() adds no permission to the set.
     */
    private boolean notification;
    private boolean ack;
    private boolean toSettings;
    /**
     * A null callback means that side of the result is not reported.
     */
    private PermissionCallback grantedCallback;
    private PermissionDeniedCallback deniedCallback;

    private PermissionBuilder(Context context) {
        this.context = context;
    }

    public static PermissionBuilder with(Context context) {
        return new PermissionBuilder(context);
    }

    public PermissionBuilder permission(String... permissions) {
        this.permissions.addAll(Arrays.asList(permissions));
        return this;
    }

    public PermissionBuilder permissions(List<String> permissions) {
        this.permissions.addAll(permissions);
        return this;
    }

    /** Reading the user's pictures (READ_MEDIA_IMAGES from Android 13, storage before). */
    public PermissionBuilder storage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            // WRITE_EXTERNAL_STORAGE is added only below Android 10, on top of the read
            // permission.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        return this;
    }

    /** Showing notifications. */
    public PermissionBuilder notification() {
        notification = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        return this;
    }

    /** Explain first and ask the system only after the user agrees. */
    public PermissionBuilder ack() {
        ack = true;
        return this;
    }

    /** Open the app's settings page (notification settings for notifications) instead of asking. */
    public PermissionBuilder toSettings() {
        toSettings = true;
        return this;
    }

    public PermissionBuilder onGranted(PermissionCallback callback) {
        this.grantedCallback = callback;
        return this;
    }

    public PermissionBuilder onDenied(PermissionDeniedCallback callback) {
        this.deniedCallback = callback;
        return this;
    }

    /** Whether every one of the permissions is granted. */
    public static boolean hasPermissions(Context context, String... permissions) {
        // Stops at the first permission that fails; with no permissions at all the answer is true.
        for (String permission : permissions) {
            // POST_NOTIFICATIONS is judged by whether the app's notifications are enabled, not by
            // checkSelfPermission.
            if (Manifest.permission.POST_NOTIFICATIONS.equals(permission)) {
                if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                    return false;
                }
            } else if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private boolean notificationsOn() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public void request() {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermissions(context, permission)) {
                missing.add(permission);
            }
        }
        // Covers the case where notifications are switched off but POST_NOTIFICATIONS is not in
        // the set, which happens before Android 13.
        boolean notificationMissing = notification && !notificationsOn();
        if (missing.isEmpty() && !notificationMissing) {
            // Everything is already held, so nothing is asked. If the set is empty, for example
            // with only notification() before Android 13 and notifications on, granted is empty
            // and deliver calls neither callback.
            deliver(new ArrayList<>(permissions), new ArrayList<>(), false);
            return;
        }
        FragmentActivity activity = ContextUtils.getActivity(context);
        // Without a live activity, nothing can be shown, so every missing permission is reported
        // as denied without asking.
        if (activity == null || !ContextUtils.isActivityAlive(activity)) {
            deliverDenied(missing, notificationMissing, false);
            return;
        }
        // Shared by the direct path and the dialog's OK button, so both lead to the same request.
        Runnable ask = () -> {
            if (toSettings || missing.isEmpty()) {
                // Nothing the system can ask for (notifications switched off before Android 13),
                // or the caller wants the settings page.
                openSettings(activity);
                deliverDenied(missing, notificationMissing, false);
            } else {
                // The fragment reports back through onResult, which rebuilds the granted list from
                // the whole set.
                PermissionRequestFragment.request(activity, missing.toArray(new String[0]), this::onResult);
            }
        };
        // The dialog cannot be dismissed, so exactly one button runs: OK asks, Cancel reports the
        // missing permissions as denied.
        if (ack) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.common_permission_ack_title)
                    .setMessage(R.string.common_permission_ack_message)
                    .setPositiveButton(R.string.common_permission_ack_ok, (d, w) -> ask.run())
                    .setNegativeButton(R.string.common_permission_ack_cancel, (d, w) -> deliverDenied(missing, notificationMissing, false))
                    .setCancelable(false)
                    .show();
        } else {
            ask.run();
        }
    }

    /**
     * Anything not refused counts as granted, including permissions held before the request.
     * Example: with {CAMERA, RECORD_AUDIO}, CAMERA already held and RECORD_AUDIO refused, granted
     * is [CAMERA] and denied is [RECORD_AUDIO], so both callbacks fire.
     */
    private void onResult(List<String> denied, boolean neverAskAgain) {
        List<String> granted = new ArrayList<>();
        for (String permission : permissions) {
            if (!denied.contains(permission)) {
                granted.add(permission);
            }
        }
        // The system may grant every permission it asked for while the app's notifications stay
        // off. Notifications are then reported as denied, and denied is copied first so the
        // fragment's list is left untouched.
        if (notification && !notificationsOn() && !denied.contains(Manifest.permission.POST_NOTIFICATIONS)) {
            denied = new ArrayList<>(denied);
            denied.add(Manifest.permission.POST_NOTIFICATIONS);
            granted.remove(Manifest.permission.POST_NOTIFICATIONS);
        }
        deliver(granted, denied, neverAskAgain);
    }

    /**
     * Builds the result for paths where the system was not asked: every missing permission, plus
     * POST_NOTIFICATIONS when notifications are off, is denied, and the rest of the set counts as
     * granted.
     */
    private void deliverDenied(List<String> missing, boolean notificationMissing, boolean neverAskAgain) {
        List<String> denied = new ArrayList<>(missing);
        if (notificationMissing && !denied.contains(Manifest.permission.POST_NOTIFICATIONS)) {
            denied.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        List<String> granted = new ArrayList<>();
        for (String permission : permissions) {
            if (!denied.contains(permission)) {
                granted.add(permission);
            }
        }
        deliver(granted, denied, neverAskAgain);
    }

    /**
     * Both callbacks can fire for one request. all and allDenied are derived from the opposite
     * list being empty.
     */
    private void deliver(List<String> granted, List<String> denied, boolean neverAskAgain) {
        if (grantedCallback != null && !granted.isEmpty()) {
            grantedCallback.onGranted(granted, denied.isEmpty());
        }
        if (deniedCallback != null && !denied.isEmpty()) {
            deniedCallback.onDeniedResult(denied, neverAskAgain, granted.isEmpty());
        }
    }

    private void openSettings(Activity activity) {
        Intent intent;
        // The notification page is chosen only when notifications are requested and still off;
        // otherwise the app's details page opens.
        if (notification && !notificationsOn()) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Falls back to the general settings page when the device has no such page.
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }
}
