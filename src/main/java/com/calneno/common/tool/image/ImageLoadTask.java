/*
 * Copies one source into a target file on the shared background pool, then posts the file, or null
 * on failure, to the main looper. The copying itself is done by the static copy method, which the
 * list task shares. The callback is read after copying.
 */
package com.calneno.common.tool.image;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.calneno.common.framework.concurrent.ResultCallback;
import com.calneno.common.tool.ThreadUtils;
import com.calneno.common.util.AppContextHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an image (content:, file: or a path) into a file off the main thread; the callback gets
 * the file on the main thread, or null when the copy failed.
 */
public class ImageLoadTask {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private ResultCallback<File> callback;

    public ImageLoadTask setCallback(ResultCallback<File> callback) {
        this.callback = callback;
        return this;
    }

    public void loadTo(String source, String targetPath) {
        ThreadUtils.runInBackground(() -> {
            File result = copy(source, targetPath) ? new File(targetPath) : null;
            ResultCallback<File> cb = callback;
            if (cb != null) {
                MAIN.post(() -> cb.onResult(result));
            }
        });
    }

    /** Copies the source into the target file, replacing it; false (and no file) on failure. */
    static boolean copy(String source, String targetPath) {
        File target = new File(targetPath);
        File dir = target.getParentFile();
        // Missing parent directories are created; if that fails, opening the target throws and
        // copy returns false.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        Uri uri = Uri.parse(source);
        ContentResolver resolver = AppContextHolder.getContext().getContentResolver();
        // A string without a scheme, such as an absolute path, is opened as a plain file. Anything
        // with a scheme goes through the ContentResolver, which also reads file: URIs.
        try (InputStream in = uri.getScheme() == null
                ? new java.io.FileInputStream(source) : resolver.openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            // openInputStream can return null instead of throwing; turning that into an
            // IOException sends it through the same cleanup.
            if (in == null) {
                throw new IOException("no stream for " + source);
            }
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException | SecurityException e) {
            // A half-written or empty target is deleted, so the file exists only after a full
            // copy.
            target.delete();
            return false;
        }
    }
}
