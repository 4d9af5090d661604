/*
 * Moves pictures between bitmaps, files, Base64, MediaStore and views. Lookups turn album ids or
 * display names into content Uris, and content Uris into file paths. The bitmap helpers decode,
 * crop and scale. The album savers render an ImageView's drawable or a whole WebView into a bitmap
 * and pass it to insertToAlbum, which creates the MediaStore row first and then writes JPEG bytes
 * into it. Lookups and savers report failure as null or false, while the plain bitmap transforms
 * let exceptions through.
 */
package com.calneno.common.util.image;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.calneno.common.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Bitmap, file and MediaStore helpers for pictures: camera file names, Uri and path lookups,
 * decoding, saving to files and to the album, and resizing.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * A new camera file name such as "IMG_20240101_120000_123.jpg".
     */
    public static String getCameraFileName() {
        // Millisecond precision keeps two pictures taken in the same second from sharing a name.
        // Locale.US keeps the digits ASCII in any device language. The time is the device clock,
        // not TimeUtil's server-corrected one.
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
    }

    /**
     * The content Uri of the album picture with this id.
     */
    public static Uri getImageUri(long id) {
        // The id becomes the last path segment of the images content Uri; id 42 gives
        // .../images/media/42.
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    /**
     * The content Uri of the album picture with this file name, or null when MediaStore has none.
     */
    public static Uri getImageUri(String displayName) {
        if (TextUtils.isEmpty(displayName)) {
            return null;
        }
        Context context = com.calneno.common.util.AppContextHolder.getContext();
        // Only the _ID column is read; try-with-resources closes the cursor on the early return as
        // well.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns._ID},
                MediaStore.Images.ImageColumns.DISPLAY_NAME + " = ?", new String[]{displayName}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // When several pictures share the name, the first row the provider returns wins,
                // since no sort order is given.
                return getImageUri(cursor.getLong(0));
            }
        } catch (RuntimeException e) {
            // A query refused for lack of permission throws a RuntimeException such as
            // SecurityException; it is logged and treated as not found.
            e.printStackTrace();
        }
        return null;
    }

    public static String getPath(Activity activity, Uri uri) {
        // Delegates with the Activity as the Context.
        return getPathFromUri(activity, uri);
    }

    /**
     * The file path of a file or content Uri (through MediaStore's data column), or null.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A Uri without a scheme is treated as a plain path; Uri.parse("/sdcard/a.jpg") has that
        // text as its path.
        if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            // Other schemes, such as http, have no local path.
            return null;
        }
        // A provider without the DATA column throws IllegalArgumentException, which is caught
        // below and gives null.
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Bitmap decodePath(String path) {
        if (TextUtils.isEmpty(path)) {
            // An empty path gives null without touching the file system.
            return null;
        }
        // decodeFile returns null when the file is missing or is not a decodable image.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Writes the bitmap to path, creating its folder. False on failure.
     */
    public static boolean saveBitmapToPath(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        if (bitmap == null || TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        // Missing parent folders are created first; if that fails, nothing is written.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 90 of 100, which PNG ignores; FileOutputStream truncates an existing file
            // before writing.
            return bitmap.compress(format, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static byte[] compressToBytes(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Unlike bitmapToBase64, this has no null or recycled check, so a null bitmap throws
        // NullPointerException.
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    /**
     * Base64 (no line breaks) of the encoded bitmap, or null for no bitmap.
     */
    public static String bitmapToBase64(Bitmap bitmap, Bitmap.CompressFormat format) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        // NO_WRAP leaves out the line breaks that Base64.DEFAULT inserts every 76 characters, so
        // the result stays on one line.
        return Base64.encodeToString(compressToBytes(bitmap, format), Base64.NO_WRAP);
    }

    /**
     * The given part of the bitmap; the source is recycled when asked and it is not the result.
     */
    public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, boolean recycleSource) {
        // createBitmap can return the source itself when the region covers all of it, and
        // recycling it then would destroy the result, hence the identity check. A region outside
        // the source throws IllegalArgumentException.
        Bitmap result = Bitmap.createBitmap(source, x, y, width, height);
        if (recycleSource && result != source) {
            source.recycle();
        }
        return result;
    }

    public static Bitmap cropBitmapAndRecycle(Bitmap source, int x, int y, int width, int height, boolean recycleSource) {
        // Identical to createBitmap.
        return createBitmap(source, x, y, width, height, recycleSource);
    }

    /**
     * Scaled to exactly width x height.
     */
    public static Bitmap resizeBitmap(Bitmap source, int width, int height) {
        // Filtering smooths the scaled pixels; the aspect ratio is not kept, so 400x200 resized to
        // 100x100 is squashed.
        return Bitmap.createScaledBitmap(source, width, height, true);
    }

    /**
     * Scaled to fit within width x height, keeping its aspect ratio.
     */
    public static Bitmap scaleBitmap(Bitmap source, int maxWidth, int maxHeight) {
        // The smaller factor makes both sides fit. Example: 400x200 into 100x100 gives min(0.25,
        // 0.5) = 0.25 and a result of 100x50. A factor above 1 enlarges: 50x50 into 100x100 gives
        // 100x100.
        float factor = Math.min((float) maxWidth / source.getWidth(), (float) maxHeight / source.getHeight());
        // max(1, ...) keeps a very thin image from rounding to 0 pixels, which createScaledBitmap
        // rejects.
        int width = Math.max(1, Math.round(source.getWidth() * factor));
        int height = Math.max(1, Math.round(source.getHeight() * factor));
        return Bitmap.createScaledBitmap(source, width, height, true);
    }

    /**
     * Saves what the ImageView shows to the album and tells the user.
     */
    public static boolean saveImageFromView(Context context, ImageView imageView) {
        // A drawable that is not a BitmapDrawable is rendered into a new bitmap by toBitmap; an
        // ImageView with no drawable gives null, and the save fails.
        Bitmap bitmap = imageView == null ? null : toBitmap(imageView.getDrawable());
        // Each call uses a fresh camera name, so saving the same image again adds another album
        // entry.
        boolean saved = bitmap != null && insertToAlbum(context, bitmap, getCameraFileName()) != null;
        // The toast appears on success and failure alike; Toast.makeText needs a Looper thread, so
        // call this from the main thread.
        Toast.makeText(context, saved ? R.string.common_image_saved_to_album : R.string.common_image_save_failed,
                Toast.LENGTH_SHORT).show();
        return saved;
    }

    public static boolean saveToAlbum(Activity activity, ImageView imageView) {
        if (activity == null) {
            // A null activity returns false without a toast, since there is no context to show one
            // with.
            return false;
        }
        return saveImageFromView(activity, imageView);
    }

    /**
     * Draws the whole page of the WebView on white and saves it to the album under the title.
     */
    public static boolean saveWebViewAsImage(WebView webView, String title) {
        if (webView == null) {
            return false;
        }
        int width = webView.getWidth();
        // getContentHeight is in CSS pixels, and multiplying by the scale gives view pixels, so
        // the bitmap covers the whole page rather than only the visible part; the view height is
        // the minimum.
        int height = Math.max(webView.getHeight(), (int) (webView.getContentHeight() * webView.getScale()));
        if (width <= 0 || height <= 0) {
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Painted white first, because transparent areas would otherwise come out black in the
        // JPEG.
        canvas.drawColor(Color.WHITE);
        webView.draw(canvas);
        // A title "Receipt" gives a name such as "Receipt_IMG_<time>.jpg".
        return insertToAlbum(webView.getContext(), bitmap, title + "_" + getCameraFileName()) != null;
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // The drawable's own bitmap is returned, not a copy, so it stays shared with the view.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable with no intrinsic size, such as a ColorDrawable (-1), cannot be sized and
        // gives null.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect oldBounds = drawable.copyBounds();
        // The bounds are set to fill the new bitmap and then restored, so the ImageView's own
        // drawing of the drawable is unchanged.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        drawable.setBounds(oldBounds);
        return bitmap;
    }

    /**
     * Adds the bitmap as a JPEG to the Pictures album. Null on failure.
     */
    private static Uri insertToAlbum(Context context, Bitmap bitmap, String displayName) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        // ".jpg" is appended only when missing, so camera names do not become ".jpg.jpg"; the
        // check is case-sensitive, so "a.JPG" becomes "a.JPG.jpg".
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName.endsWith(".jpg") ? displayName : displayName + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // RELATIVE_PATH exists from Android 10 onward; on earlier releases MediaStore chooses
            // the location.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }
        try {
            // The row is created before any bytes are written; if writing fails below, the row is
            // deleted so no empty entry stays in the album.
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return null;
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                // JPEG at quality 95; a null stream and a failed compress both undo the insert.
                if (out == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                    resolver.delete(uri, null, null);
                    return null;
                }
            }
            return uri;
        } catch (Exception e) {
            // Errors from inserting, opening, writing or closing are logged and give null.
            e.printStackTrace();
            return null;
        }
    }
}
