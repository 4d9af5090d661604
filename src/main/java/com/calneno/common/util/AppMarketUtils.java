/*
 * Builds intents for the camera, gallery, document picker and app market, and asks the package
 * manager whether any activity can handle them. Context comes from AppContextHolder, except in
 * openMarket, which uses the given activity. For the camera, the form of the given path decides
 * between a new media store entry and a file URI.
 */
package com.calneno.common.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Intents that hand a job to other apps: camera, gallery, file picker, app market.
 */
public final class AppMarketUtils {

    private AppMarketUtils() {
    }

    /**
     * A camera intent that saves the photo to the file. A relative file (e.g. "DCIM/x.jpg", used
     * under scoped storage) becomes a new media store entry in that folder.
     */
    public static Intent getCaptureIntent(File file) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getOutputUri(file));
        // Grants the receiving camera app access to the URI it writes into.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private static Uri getOutputUri(File file) {
        Context context = AppContextHolder.getContext();
        // Example: "Pictures/Cam/a.jpg" inserts an entry named a.jpg with relative path
        // "Pictures/Cam". A bare "a.jpg" has no parent and is inserted without a relative path.
        if (!file.isAbsolute()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            String parent = file.getParent();
            if (parent != null) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, parent);
            }
            // The camera fills the returned entry URI; insert can return null.
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            // The camera writes into this folder, so it is created first.
            dir.mkdirs();
        }
        try {
            // The authority is the package name plus ".fileprovider", and a provider with that
            // authority has to be declared. FileProvider throws IllegalArgumentException for a
            // file outside its configured paths.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            // Files the provider does not cover fall back to a plain file URI.
            return Uri.fromFile(file);
        }
    }

    /** Picks openable content of the MIME type, e.g. "image/*". */
    public static Intent getContentIntent(String mimeType) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /** Picks one image from the gallery. */
    public static Intent getPickIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        return intent;
    }

    /**
     * Opens the app's page in an app market; false when no market is installed.
     */
    public static boolean openMarket(Activity activity, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checking first avoids the exception startActivity throws when nothing handles the
        // intent.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }

    /** The activity that would handle the intent; null when none would. */
    public static ResolveInfo resolveActivity(Intent intent) {
        return AppContextHolder.getContext().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    /** The activity that would open the URI (e.g. a scheme "weixin://"); null when none would. */
    public static ResolveInfo resolveUri(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        return resolveActivity(intent);
    }

    /** The installed package's info; null when it isn't installed. */
    public static PackageInfo getPackageInfo(String packageName) {
        try {
            // Flags 0 asks for the basic info only, without activities, permissions or signatures.
            return AppContextHolder.getContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
