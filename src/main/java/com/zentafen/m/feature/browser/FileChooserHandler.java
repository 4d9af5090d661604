package com.zentafen.m.feature.browser;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import androidx.collection.ArrayMap;
import androidx.fragment.app.FragmentActivity;

import com.zentafen.m.tool.image.ImageChooser;
import com.calneno.common.framework.concurrent.ResultCallback;
import com.calneno.common.tool.filesys.FilePicker;
import com.calneno.common.tool.filesys.FileSelector;
import com.calneno.common.tool.filesys.PicturePicker;
import com.calneno.common.tool.image.ImageListLoadTask;
import com.calneno.common.tool.image.ImageLoadTask;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.PathUtils;
import com.calneno.common.util.image.ImageUtils;

import java.io.File;
import java.util.List;

import org.apache.cordova.browser.ui.XSystemWebView;

/**
 * 处理H5界面打开文件选择控件
 */
public class FileChooserHandler implements FilePicker {

    /**
     * Media kinds returned by resolveMediaType.
     */
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_FILE = 3;

    private FragmentActivity activity;
    private XSystemWebView webView;
    private ImageChooser pictureTool;
    private FileSelector fileChooser;

    private FileChooserHandler() {
    }

    /**
     * Exceptions thrown by the WebView callback are swallowed, so a failing callback does not
     * break the picker flow.
     */
    private static <T> void invokeCallback(ValueCallback<T> callback, T result) {
        try {
            callback.onReceiveValue(result);
        } catch (Exception e) {
        }
    }

    private int resolveMediaType(String accept, boolean capture) {
        int type = TYPE_FILE;
        if (accept != null) {
            if (accept.startsWith("image/"))
            {
                type = TYPE_IMAGE;
            }
            else if (accept.startsWith("video/") && capture)
            {
                type = TYPE_VIDEO;
            }
        }
        return type;
    }

    private void pickPicture(ValueCallback<Uri> callback) {
        ImageChooser tool = getPictureTool();
        tool.getPicture(2, new PicturePicker.SinglePictureCancelListener() {

            @Override
            public void onPictureResult(boolean isTakePhoto, Uri result) {
                // A null pick is treated as a cancel, so the callback always receives a value.
                if (result == null) {
                    onGetPictureCancel();
                    return;
                }
                String path = null;
                // If the URI cannot be resolved, its own path is used; with no path at all, the
                // URI's last segment names the target file.
                try {
                    path = ImageUtils.getPathFromUri(AppContextHolder.getContext(), result);
                } catch (Exception e) {
                    path = result.getPath();
                }
                // 构造目标路径
                String fileName;
                if (TextUtils.isEmpty(path)) {
                    fileName = result.getLastPathSegment();
                } else {
                    fileName = new File(path).getName();
                }
                File targetFile = PathUtils.getTargetFile(fileName);
                // A target file of the same name from an earlier pick is reused without copying
                // again.
                if (targetFile.exists()) {
                    invokeCallback(callback, Uri.fromFile(targetFile));
                    return;
                }
                ImageLoadTask loadTask = new ImageLoadTask();
                // After the copy, the callback gets the copied file if it now exists, and
                // otherwise the original URI.
                loadTask.setCallback(bitmap -> invokeCallback(callback, targetFile.exists()
                        ? Uri.fromFile(targetFile) : result));
                loadTask.loadTo(result.toString(), targetFile.getAbsolutePath());
            }

            @Override
            public void onGetPictureCancel() {
                invokeCallback(callback, (Uri) null);
            }
        });

    }

    private void pickPictures(ValueCallback<Uri[]> callback) {
        ImageChooser tool = getPictureTool();
        tool.getPictures(4, 9, 0, new
                PicturePicker.MultiPictureCancelListener() {
            @Override
            public void onGetPictureSuccess(boolean isTakePhoto, List<Uri> resultList) {
                if (resultList == null || resultList.isEmpty()) {
                    onGetPictureCancel();
                    return;
                }
                // Keyed by source URI string, with the destination path as value. Two picks with
                // the same URI collapse into one entry, so the result can be shorter than the pick
                // list.
                final ArrayMap<String, String> pathMap = new ArrayMap<>();
                for (int i = 0; i < resultList.size(); i++) {
                    Uri result = resultList.get(i);
                    String path = null;
                    try {
                        path = ImageUtils.getPathFromUri(AppContextHolder.getContext(), result);
                    } catch (Exception e) {
                        path = result.getPath();
                    }
                    // 构造目标路径
                    String fileName;
                    if (TextUtils.isEmpty(path)) {
                        fileName = result.getLastPathSegment();
                    } else {
                        fileName = new File(path).getName();
                    }
                    String dstPath = PathUtils.getTargetFile(fileName).getAbsolutePath();
                    pathMap.put(result.toString(), dstPath);
                }
                ImageListLoadTask task = new ImageListLoadTask();
                task.setCallback(loadedPaths -> {
                    // Built in map order: each slot holds the copied file when it exists,
                    // otherwise the parsed source URI.
                    Uri[] uris = new Uri[pathMap.size()];
                    for (int i = 0; i < pathMap.size(); i++) {
                        File target = new File(pathMap.valueAt(i));
                        if (target.exists()) {
                            uris[i] = Uri.fromFile(target);
                        } else {
                            String source = pathMap.keyAt(i);
                            uris[i] = Uri.parse(source);
                        }
                    }
                    invokeCallback(callback, uris);
                });
                task.load(pathMap);
            }

            @Override
            public void onGetPictureCancel() {
                invokeCallback(callback, (Uri[]) null);
            }
        });

    }

    /**
     * Created once and reused, so onActivityResult reaches the same selector that started the
     * pick.
     */
    private FileSelector getFileChooser() {
        if (fileChooser == null) {
            fileChooser = new FileSelector(activity);
        }
        return fileChooser;
    }

    private Uri[] normalizeUris(Uri[] uris) {
        if (uris == null || uris.length == 0) {
            return null;
        }
        if (PathUtils.isScopedStorage()) {
            return uris;
        }
        // 手动将uri转换成文件路径
        for (int i = 0; i < uris.length; i++) {
            String path = ImageUtils.getPathFromUri(activity, uris[i]);
            if (!TextUtils.isEmpty(path)) {
                uris[i] = Uri.fromFile(new File(path));
            }
        }
        return uris;
    }

    /**
     * Single-file callers receive the first normalized URI, or null.
     */
    private void deliverFirstUri(ValueCallback<Uri> callback, Uri[] uris) {
        uris = normalizeUris(uris);
        invokeCallback(callback, uris == null || uris.length <= 0 ? null : uris[0]);
    }

    private void deliverFirstPickedUri(ValueCallback<Uri> callback, Uri[] result) {
        result = normalizeUris(result);
        invokeCallback(callback, result == null || result.length <= 0 ? null : result[0]);
    }

    /**
     * Multi-file callers receive the whole normalized array, which may be null.
     */
    private void deliverUris(ValueCallback<Uri[]> callback, Uri[] uris) {
        uris = normalizeUris(uris);
        invokeCallback(callback, uris);
    }

    private void deliverPickedUris(ValueCallback<Uri[]> callback, Uri[] result) {
        result = normalizeUris(result);
        invokeCallback(callback, result);
    }

    /**
     * The only way to build an instance; the activity set here backs both pickers.
     */
    public static FileChooserHandler create(FragmentActivity activity, XSystemWebView webView) {
        FileChooserHandler handler = new FileChooserHandler();
        handler.activity = activity;
        handler.webView = webView;
        return handler;
    }

    /**
     * Callers that take one Uri get the first of possibly several picked files or videos.
     */
    public void chooseFile(String accept, boolean capture, boolean allowMultiple,
                           ValueCallback<Uri> callback) {

        int mediaType = resolveMediaType(accept, capture);
        if (TYPE_IMAGE == mediaType) {
            pickPicture(callback);
        } else if (TYPE_VIDEO == mediaType) {
            getFileChooser().openPickVideo(uris -> deliverFirstUri(callback, uris));
        } else {
            getFileChooser().openPickFile(accept, allowMultiple,
                    result -> deliverFirstPickedUri(callback, result));
        }
    }

    /**
     * Same routing as chooseFile, but every URI is delivered.
     */
    public void chooseFiles(String accept, boolean capture, boolean allowMultiple, ValueCallback
            <Uri[]> callback) {

        int mediaType = resolveMediaType(accept, capture);
        if (TYPE_IMAGE == mediaType) {
            pickPictures(callback);
        } else if (TYPE_VIDEO == mediaType) {
            getFileChooser().openPickVideo(uris -> deliverUris(callback, uris));
        } else {
            getFileChooser().openPickFile(accept, allowMultiple,
                    result -> deliverPickedUris(callback, result));
        }
    }

    /**
     * Created once and reused, so activity results reach the same instance that started the pick.
     */
    public ImageChooser getPictureTool() {
        if (pictureTool == null) {
            pictureTool = new ImageChooser(activity);
        }
        return pictureTool;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Pickers not yet created are skipped.
        if (pictureTool != null) {
            pictureTool.onActivityResult(requestCode, resultCode, intent);
        }
        if (fileChooser != null) {
            fileChooser.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void openPickFile(String accept, boolean withOthers, ResultCallback<Uri[]>
            callback) {
        // FilePicker entry that bypasses both type routing and URI normalization.
        getFileChooser().openPickFile(accept, withOthers, callback);
    }

}
