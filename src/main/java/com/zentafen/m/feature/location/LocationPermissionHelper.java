/*
 * Groups static helpers for location access. These cover a settings dialog, a slide-in banner that
 * asks for fine location or GPS, conversion between coordinates and "deg/1,min/1,sec/10000"
 * rational strings, and a test of whether a location falls inside a set of bounding rectangles.
 * The banner flows share one view: showPermissionBanner inflates and animates it, and then
 * checkLocationPermissionBanner or checkGpsEnabledBanner wires its open button either to a runtime
 * permission request or to the location settings screen. Settings screens open through a launcher
 * owned by the caller, so their results go back to the caller, and a null launcher makes those
 * calls do nothing. Closing the banner and both permission outcomes record the request through
 * PermissionDialog.markRequested.
 */
package com.zentafen.m.feature.location;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;

import com.zentafen.m.R;
import com.zentafen.m.feature.launch.PermissionDialog;
import com.zentafen.m.view.dialog.TextAlertDialog;
import com.calneno.common.tool.permission.PermissionBuilder;
import com.calneno.common.util.AppContextHolder;
import com.app.common.util.BuildInfo;
import com.calneno.common.util.ContextUtils;
import com.calneno.common.util.DensityUtils;

import java.util.List;

import com.calneno.common.util.statusbar.StatusBarUtils;

/**
 * Location permission and settings helper
 * Handles location permission requests and location settings
 */
public class LocationPermissionHelper {

    /**
     * hasLocationPermission passes both entries to PermissionBuilder.hasPermissions, while the
     * banner flow checks and requests fine location alone.
     */
    public static final String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Rectangles that count as inside; isInMainlandChina accepts a location only if it lies in one
     * of these and in none of EXCLUDED_BOUNDS.
     */
    private static final LatLngBounds[] MAINLAND_BOUNDS = new LatLngBounds[]{
            new LatLngBounds(49.22040, 79.44620, 42.88990, 96.33000),
            new LatLngBounds(54.14150, 109.68720, 39.37420, 135.00020),
            new LatLngBounds(42.88990, 73.12460, 29.52970, 124.143255),
            new LatLngBounds(29.52970, 82.96840, 26.71860, 97.03520),
            new LatLngBounds(29.52970, 97.02530, 20.414096, 124.367395),
            new LatLngBounds(20.414096, 107.975793, 17.871542, 111.744104)
    };

    /**
     * Rectangles cut out of MAINLAND_BOUNDS; a hit here overrides any mainland hit.
     */
    private static final LatLngBounds[] EXCLUDED_BOUNDS = new LatLngBounds[]{
            new LatLngBounds(25.398623, 119.921265, 21.785006, 122.497559),
            new LatLngBounds(22.2840, 101.8652, 20.0988, 106.6650),
            new LatLngBounds(21.5422, 106.4525, 20.4878, 108.0510),
            new LatLngBounds(55.8175, 109.0323, 50.3257, 119.1270),
            new LatLngBounds(55.8175, 127.4568, 49.5574, 137.0227),
            new LatLngBounds(44.8922, 131.2662, 42.5692, 137.0227)
    };

    // ==================== Dialog Methods ====================

    public static void showLocationPermissionDialog(
            Activity activity,
            final ActivityResultLauncher<Intent> launcher) {
        // The message template receives the app name and then the location permission label twice.
        TextAlertDialog dialog = new TextAlertDialog(activity).setTitleWithIcon(
                activity.getString(R.string.permission_title),
                Gravity.CENTER,
                null,
                false
        ).setMessage(activity.getString(
                R.string.permission_message,
                activity.getString(R.string.app_name_no_tail),
                activity.getString(R.string.common_permission_location),
                activity.getString(R.string.common_permission_location)
        ));
        dialog.setNegativeButton(
                activity.getString(R.string.btn_cancel),
                v -> dialog.cancel()
        );
        // The positive button dismisses first and then opens this app's settings page through the
        // caller's launcher; with a null launcher the dialog just closes.
        dialog.setPositiveButton(activity.getString(R.string.permission_denied),
                v -> {
                    dialog.dismiss();
                    LocationPermissionHelper.openAppSettings(launcher);
                }
        );
        // Back and outside touches are blocked, so the user must choose one of the two buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    // ==================== Banner Methods ====================

    public static View showPermissionBanner(View rootView) {
        // Returns null when the layout has no banner host, and both check methods treat that as
        // not ready and return false.
        View view = rootView.findViewById(R.id.permissionNotificationLayout);
        if (view == null) {
            return null;
        }
        // A ViewStub is inflated on first use, while a view that is already present is just made
        // visible again.
        if (view instanceof ViewStub) {
            view = ((ViewStub) view).inflate();
        } else {
            view.setVisibility(View.VISIBLE);
        }
        // The banner slides from 50dp above its resting place to 20px below the status bar, fading
        // in over 300ms; with a 72px status bar, for example, it ends at translationY 92.
        float startY = -DensityUtils.dp2px(50.0F);
        float endY = StatusBarUtils.getStatusBarHeight(rootView.getContext()) + 20;
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(300);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        ObjectAnimator translationY = ObjectAnimator.ofFloat(view, "translationY", startY, endY);
        animatorSet.playTogether(alpha, translationY);
        animatorSet.start();
        View closeButton = view.findViewById(R.id.closeBtn);
        // This copy exists because view is reassigned above and so cannot be captured by the
        // lambda.
        View finalView = view;
        // Closing plays the same animation backwards, which leaves the banner faded out but still
        // in the layout, and records the request.
        closeButton.setOnClickListener(v -> {
            hideBannerAnimated(animatorSet, finalView, startY, endY);
            PermissionDialog.markRequested();
        });
        return view;
    }

    /**
     * Any parse failure, including null text, yields the default; callers pass 1 as the
     * denominator default so that a bad divisor leaves the numerator unchanged.
     */
    private static double parseDoubleOrDefault(String text, double defaultValue) {
        try {
            return Double.parseDouble(text);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Grant path: records the request, removes the given view from layout, then hands the granted
     * list to the callback if one was supplied.
     */
    private static void hideBanner(
            View view,
            PermissionBuilder.Callback<List<String>> callback,
            List<String> granted) {
        PermissionDialog.markRequested();
        view.setVisibility(View.GONE);
        if (callback != null) {
            callback.onResult(granted);
        }
    }

    // ==================== Private Helper Methods ====================

    private static void hideBannerAnimated(
            AnimatorSet animatorSet, View view, float startY, float endY) {
        // AnimatorSet.reverse exists only from API 26; below that, a mirror set animates alpha
        // from 1 to 0 and translationY from endY to startY over the same duration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            animatorSet.reverse();
        } else {
            AnimatorSet reverseSet = new AnimatorSet();
            reverseSet.setDuration(animatorSet.getDuration());
            ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
            ObjectAnimator translationY = ObjectAnimator.ofFloat(view, "translationY", endY, startY);
            reverseSet.playTogether(alpha, translationY);
            reverseSet.start();
        }
    }

    /**
     * Deny path: records the request even when the activity is gone, but only calls back, with
     * null rather than the denied list, while the activity is still alive.
     */
    private static void notifyPermissionResultIfValid(
            Activity activity,
            PermissionBuilder.Callback<List<String>> callback,
            List<String> denied,
            boolean neverAskAgain) {
        PermissionDialog.markRequested();
        if (!ContextUtils.isActivityAlive(activity)) {
            return;
        }
        if (callback != null) {
            callback.onResult(null);
        }
    }

    /**
     * Requests fine location only; on grant it hides the view passed as rootView, which is the
     * banner when called from checkLocationPermissionBanner.
     */
    private static void requestFineLocation(
            Activity activity,
            View rootView,
            PermissionBuilder.Callback<List<String>> callback,
            View finalView) {
        PermissionBuilder.with(activity).permission(Manifest.permission.ACCESS_FINE_LOCATION).onGranted(result -> hideBanner(rootView, callback, result)).onDenied((denied, neverAskAgain) -> notifyPermissionResultIfValid(activity, callback, denied, neverAskAgain)).request();
    }

    private static void launchLocationSettings(
            final ActivityResultLauncher launcher,
            View finalView) {
        LocationPermissionHelper.openLocationSettings(launcher);
    }

    /**
     * Returns true at once when fine location is held. Otherwise it shows the banner and returns
     * false, and the outcome reaches the callback later through the open button. A missing banner
     * host also returns false and never calls back.
     */
    public static boolean checkLocationPermissionBanner(
            final Activity activity,
            View rootView,
            final PermissionBuilder.Callback<List<String>> callback) {
        if (PermissionBuilder.hasPermissions(activity, "android.permission.ACCESS_FINE_LOCATION")) {
            return true;
        }
        final View view = showPermissionBanner(rootView);
        if (view == null) {
            return false;
        }
        View openButton = view.findViewById(R.id.openBtn);
        openButton.setOnClickListener(v -> {
            requestFineLocation(activity, view, callback, v);
        });
        return false;
    }

    /**
     * Same shape for the GPS switch: returns true when CoordinateConverter reports GPS on.
     * Otherwise the banner title is swapped for the GPS text and the open button sends the user to
     * location settings, with results arriving through the launcher.
     */
    public static boolean checkGpsEnabledBanner(
            Activity activity,
            View rootView,
            final ActivityResultLauncher<Intent> launcher) {
        if (CoordinateConverter.isGpsEnabled()) {
            return true;
        }
        View view = showPermissionBanner(rootView);
        if (view == null) {
            return false;
        }
        TextView titleView = (TextView) view.findViewById(R.id.titleTv);
        titleView.setText(R.string.gps_location_desc);
        View openButton = view.findViewById(R.id.openBtn);
        openButton.setOnClickListener(v -> {
            launchLocationSettings(launcher, v);
        });
        return false;
    }

    /**
     * Reads three comma-separated "num/den" rationals as degrees, minutes and seconds, and negates
     * the result for S or W. For example, "30/1,15/1,36/1" with "N" gives 30 + 15/60 + 36/3600 =
     * 30.26, and with "S" it gives -30.26. Empty input, fewer than three parts or a part without
     * '/' ends in the catch and yields 0. Any other reference, such as lowercase "s", stays
     * positive.
     */
    public static double parseDmsCoordinate(String dmsValue, String reference) {
        if (TextUtils.isEmpty(dmsValue) || TextUtils.isEmpty(reference)) {
            return 0;
        }
        try {
            double result;
            String[] parts = dmsValue.split(",");
            String[] partDegRational = parts[0].split("/");
            double degrees = parseDoubleOrDefault(partDegRational[0].trim(), 0)
                    / parseDoubleOrDefault(partDegRational[1].trim(), 1);
            String[] partMinRational = parts[1].split("/");
            double minutes = parseDoubleOrDefault(partMinRational[0].trim(), 0)
                    / parseDoubleOrDefault(partMinRational[1].trim(), 1);
            String[] partSecRational = parts[2].split("/");
            double seconds = parseDoubleOrDefault(partSecRational[0].trim(), 0)
                    / parseDoubleOrDefault(partSecRational[1].trim(), 1);
            result = degrees + minutes / 60.0 + seconds / 3600.0;
            if ("S".equals(reference) || "W".equals(reference)) {
                return -result;
            }
            return result;
        } catch (Exception e) {
            return 0.0D;
        }
    }

    // ==================== Static Utility Methods ====================

    public static String toDmsString(double coordinate) {
        // Truncates toward zero at each step and writes seconds in ten-thousandths. For example,
        // 30.26 gives 30 degrees, then 0.26*60 ≈ 15.6 gives 15 minutes, then 0.6*60*10000 gives
        // 360000. The result "30/1,15/1,360000/10000" reads back through parseDmsCoordinate as
        // 30.26. No sign field is written, so a negative input yields negative components.
        int degrees = (int) coordinate;
        coordinate = (coordinate - degrees) * 60;
        int minutes = (int) coordinate;
        int seconds = (int) ((coordinate - minutes) * 10000 * 60);
        return degrees + "/1," + minutes + "/1," + seconds + "/10000";
    }

    /**
     * Opens this app's details page in system settings; if building or launching that intent
     * throws, it launches BuildInfo.getAppSettingsIntent() instead.
     */
    public static void openAppSettings(ActivityResultLauncher<Intent> launcher) {
        if (launcher == null) {
            return;
        }
        try {
            Intent intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", AppContextHolder.getContext().getPackageName(), null)
            );
            launcher.launch(intent);
        } catch (Exception e) {
            launcher.launch(BuildInfo.getAppSettingsIntent());
        }
    }

    /**
     * Same pattern for the system location-source screen, with the same fallback intent.
     */
    public static void openLocationSettings(ActivityResultLauncher<Intent> launcher) {
        if (launcher == null) {
            return;
        }
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            launcher.launch(intent);
        } catch (Exception e) {
            launcher.launch(BuildInfo.getAppSettingsIntent());
        }
    }

    public static boolean hasLocationPermission(Context context) {
        return PermissionBuilder.hasPermissions(context, LOCATION_PERMISSIONS);
    }

    /**
     * All four edges are inclusive, so a point exactly on a border counts as inside.
     */
    private static boolean isInBounds(LatLngBounds bounds, Location location) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        return bounds.getMinLng() <= longitude
                && bounds.getMaxLng() >= longitude
                && bounds.getMaxLat() >= latitude
                && bounds.getMinLat() <= latitude;
    }

    /**
     * Only the first mainland rectangle containing the point decides: the point is then rejected
     * if it lies in any excluded rectangle and accepted otherwise. A point in no mainland
     * rectangle is rejected.
     */
    public static boolean isInMainlandChina(Location location) {
        for (int i = 0; i < MAINLAND_BOUNDS.length; i++) {
            if (isInBounds(MAINLAND_BOUNDS[i], location)) {
                for (int j = 0; j < EXCLUDED_BOUNDS.length; j++) {
                    if (isInBounds(EXCLUDED_BOUNDS[j], location)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    // ==================== Single Location Methods ====================

    public static LocationResultData getCurrentLocation(@NonNull final Context context) {
        // Builds a fetcher with prompt mode 0 and returns what its deliverLastKnownLocation call
        // yields.
        LocationFetcher fetcher = new LocationFetcher.Builder().setContext(context).setPromptMode(0).build();
        return fetcher.deliverLastKnownLocation();
    }
}
