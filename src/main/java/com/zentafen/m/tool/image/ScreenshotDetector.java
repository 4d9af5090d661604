/*
 * Detects new screenshots by watching the internal and external image MediaStore tables and passes
 * them to a listener as bitmaps; it also composes share images from a screenshot. startListening
 * registers two observers on a background HandlerThread. Each change queries the newest image
 * named or stored with "screen" that was taken in the last 5 seconds, drops images older than the
 * listening start and URIs already seen, tags the image through ExifReader, and decodes it with
 * retries unless the listener intercepts. stopListening unregisters both observers and ends the
 * thread. createShareBitmap and cropToScreen are separate drawing helpers.
 */
package com.zentafen.m.tool.image;

import exif.ExifReader;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.zentafen.m.R;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.feature.share.ScreenShotEvent;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.DensityUtils;
import com.calneno.common.util.ScreenUtil;
import com.calneno.common.util.TimeUtil;
import com.calneno.common.util.image.ImageUtils;
import com.calneno.common.util.statusbar.StatusBarUtils;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.cordova.LOG;

/**
 * 截屏管理组件
 */
public class ScreenshotDetector {

    private final Activity activity;
    private static final String TAG = "ScreenshotObserver";

    /**
     * Reads only the row id, used to rebuild the content URI, and DATE_TAKEN, compared with
     * startTime.
     */
    private static final String[] PROJECTION = new String[]{
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DATE_TAKEN
    };
    /**
     * Created by startListening; observer callbacks and decode retries run on its background
     * thread.
     */
    private Handler handler;
    private boolean listening;
    /**
     * Millisecond time at which listening began; images taken earlier are ignored. stopListening
     * resets it to 0.
     */
    private long startTime;
    private ScreenshotListener listener;
    /**
     * URIs already handled, oldest first; both observers can report the same image.
     */
    private final List<Uri> recentUris = new ArrayList<>();
    private Uri lastUri;
    private ContentObserver internalObserver;
    private ContentObserver externalObserver;

    private Bitmap cachedBitmap;

    public interface ScreenshotListener {

        /**
         * 拦截回调
         *
         * @param uri uri
         * @return 是否被拦截
         */
        boolean shouldIntercept(Uri uri, long dateTaken);

        void onScreenshot(Bitmap bitmap);
    }


    public Bitmap getCachedBitmap() {
        return cachedBitmap;
    }

    public void setCachedBitmap(Bitmap cachedBitmap) {
        this.cachedBitmap = cachedBitmap;
    }

    /**
     * Recycles the bitmap if it is still live, and clears the field even if recycling throws.
     */
    public void recycleCachedBitmap() {
        try {
            //回收截图bitmap
            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                cachedBitmap.recycle();
            }
        } catch (Exception e) {
        } finally {
            cachedBitmap = null;
        }
    }

    public ScreenshotDetector(@NonNull Activity activity) {
        this.activity = activity;
    }

    /**
     * Observer bound to one MediaStore table; onChange runs on the handler's thread and queries
     * that same table.
     */
    private class MediaObserver extends ContentObserver {
        private final Uri observedUri;

        public MediaObserver(Uri observedUri, Handler handler) {
            super(handler);
            this.observedUri = observedUri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            log(observedUri.toString());
            //查询最近插入的媒体集里面是否有截屏数据
            queryLatestScreenshot(observedUri);
        }
    }

    /**
     * 判断是否为重复事件
     *
     * @param uri 截屏uri
     * @return false 表示不重复
     */
    private boolean isDuplicate(Uri uri) {
        // 判断是不是最近N个内容监听器都监听到相同的URI
        if (recentUris.lastIndexOf(uri) >= 0) {
            return true;
        }
        // A full list drops its oldest entry before the new one is added, so it never holds more
        // than 20; a URI evicted this way is accepted again later.
        if (recentUris.size() >= 20) {
            recentUris.remove(0);
        }
        recentUris.add(uri);

        return false;
    }


    /**
     * 判断是否为截屏事件
     *
     * @return true 截屏事件
     */
    private boolean isScreenshotEvent(Uri uri, long dateTaken) {
        // Rejects a null URI and an image taken before listening started; otherwise a URI passes
        // only the first time, because isDuplicate also records it.
        if (uri == null) {
            return false;
        }
        //早于开始监听时间的不处理
        if (dateTaken < startTime) {
            log("时间判断" + (TimeUtil.currentTimeMillis() - dateTaken));
            return false;
        }
        //过滤重复通知
        return !isDuplicate(uri);
    }

    //======================================================================================
    private void queryLatestScreenshot(Uri uri) {
        // Finds at most one row: the newest image by DATE_ADDED whose DATE_TAKEN is within 5000 ms
        // of now and whose title, file name, folder or relative path contains "screen".
        Cursor cursor = null;
        try {
            // Android 10 and later take the filter, sort and limit as Bundle query arguments.
            // Older versions match the DATA path and put the limit inside the sort-order string.
            if (Build.VERSION.SDK_INT >= 29) {
                Bundle queryArgs = new Bundle();
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, MediaStore.Images.ImageColumns.DATE_TAKEN + " > ? AND (" +
                        MediaStore.Images.ImageColumns.TITLE + " like ? OR " +
                        MediaStore.Images.ImageColumns.DISPLAY_NAME + " like ? OR " +
                        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " like ? OR " +
                        MediaStore.Images.ImageColumns.RELATIVE_PATH + " like ?)");
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
                        new String[]{String.valueOf(TimeUtil.currentTimeMillis() - 5000),
                                "%screen%", "%screen%", "%screen%", "%screen%"});
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{MediaStore.Images.ImageColumns.DATE_ADDED});
                queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
                cursor = activity.getContentResolver()
                        .query(uri, PROJECTION, queryArgs, null);

            } else {
                cursor = activity.getContentResolver()
                        .query(uri, PROJECTION, MediaStore.Images.ImageColumns.DATE_TAKEN + " > ? AND " + MediaStore.Images.ImageColumns.DATA + " like ?",
                                new String[]{String.valueOf(TimeUtil.currentTimeMillis() - 5000), "%" + "screen" + "%"}, MediaStore.Images.ImageColumns.DATE_ADDED + " desc limit 1"
                        );
            }

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                    long dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));
                    // Rebuilds a content URI from the row id through ImageUtils.getImageUri.
                    Uri screenshotUri = ImageUtils.getImageUri(id);
                    handleScreenshot(screenshotUri, dateTaken);
                }
            }
        } catch (Exception e) {
            // Any failure during the query or column reads is printed and that change is dropped.
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    //处理截屏事件
    private void handleScreenshot(Uri uri, long dateTaken) {
        // The image is tagged before the listener sees it, and it is tagged even when there is no
        // listener. If shouldIntercept returns true, the bitmap is never decoded.
        if (isScreenshotEvent(uri, dateTaken)) {
            writeExif(uri);
            if (listener != null) {
                log("获取到截屏的时间:" + TimeUtil.currentTimeMillis());
                if (!listener.shouldIntercept(uri, dateTaken)) {
                    loadScreenshot(uri);
                }
            }
        } else {
            log("Not screenshot event");
        }
    }

    //写exif信息
    private void writeExif(@NonNull Uri uri) {
        // Skips tagging when the account has no user action id. Otherwise it loads the image into
        // ExifReader and sets ImageDescription to "user_action_id:" plus the id; failures are
        // logged, not thrown.
        String userActionId = MainApplication.getInstance().getAccount().getUserActionId();
        if (TextUtils.isEmpty(userActionId)) {
            return;
        }
        try {
            ExifReader exifWriter = new ExifReader();
            exifWriter.load(uri);
            //保存签名key
            exifWriter.setAttribute("ImageDescription", "user_action_id:" + userActionId);
        } catch (Exception e) {
            LOG.e(TAG, "writeExifIfNeed", e);
        }
    }

    private void loadScreenshot(Uri uri) {
        // First attempt, with count 0.
        loadBitmap(uri, 0);
    }

    private void retryLoad(Uri uri, int count) {
        loadBitmap(uri, count + 1);
    }

    /**
     * Decodes the image through a read-only file descriptor, which try-with-resources closes. A
     * null result or zero width means the file may still be incomplete, so another attempt is
     * posted 200 ms later with the count raised by one. Counts 0 to 10 run, at most 11 decodes. On
     * success the listener receives the bitmap; the return value is only this call's result, and
     * an exception returns null without a retry.
     */
    public Bitmap loadBitmap(Uri uri, int count) {
        Bitmap bitmap = null;
        if (count > 10) {
            return bitmap;
        }
        lastUri = uri;
        try (ParcelFileDescriptor fd = activity.getContentResolver()
                .openFileDescriptor(uri, "r")) {

            if (fd != null) {
                FileDescriptor fileDescriptor = fd.getFileDescriptor();
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                if (bitmap == null || bitmap.getWidth() <= 0) {
                    // 图片可能尚未写入完成，延迟重试
                    handler.postDelayed(() -> retryLoad(uri, count), 200L);
                } else {
                    if (listener != null) {
                        log("截屏转Bitmap的时间:" + TimeUtil.currentTimeMillis());
                        listener.onScreenshot(bitmap);
                    }
                }
            }
        } catch (Exception e) {
            bitmap = null;
        }
        return bitmap;
    }
    //注册监听器了监听媒体库的内容变化
    public ScreenshotDetector startListening(ScreenshotListener screenshotListener) {
        this.listener = screenshotListener;
        // Each call starts a new HandlerThread and registers two new observers. On Android 10 and
        // later, changes to descendant URIs of each table also reach the observer.
        HandlerThread handlerThread = new HandlerThread(ScreenshotDetector.class.getSimpleName());
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void dispatchMessage(@NonNull Message msg) {
                super.dispatchMessage(msg);
            }
        };

        internalObserver = new MediaObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, handler);
        externalObserver = new MediaObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, handler);
        activity.getContentResolver().registerContentObserver(
                MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q,
                internalObserver);
        activity.getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q,
                externalObserver);

        //清空之前收到的记录
        recentUris.clear();
        // The duplicate list is cleared and startTime is taken after registration, so only images
        // taken from now on pass isScreenshotEvent.
        startTime = TimeUtil.currentTimeMillis();

        listening = true;

        return this;
    }

    public void stopListening() {
        // Acts only after startListening. Quitting the looper ends the background thread and
        // discards pending decode retries.
        if (listening) {
            startTime = 0;
            recentUris.clear();
            activity.getContentResolver().unregisterContentObserver(internalObserver);
            activity.getContentResolver().unregisterContentObserver(externalObserver);
            handler.getLooper().quit();
            listening = false;
            listener = null;
        }
    }

    /**
     * Empty body: every log call in this class has no effect.
     */
    public void log(String message) {
        // 不输出日志
    }

    //---------------------------------------------------------------


    public Bitmap createShareBitmap(@NonNull ScreenShotEvent event) {
        // Returns null when the event carries no screenshot. Glide's get() blocks the calling
        // thread until each download ends. A missing or failed QR or logo download falls back to a
        // bundled drawable.
        log("获取到截屏的网络数据时间:" + TimeUtil.currentTimeMillis());
        Bitmap screenshotBitmap = event.getBitmap();
        String shareUri = event.getQrCodeUrl();
        if (screenshotBitmap == null) {
            return null;
        }
        Bitmap shareBitmap = null;
        if (shareUri != null) {
            //网络图片获取并转为bitmap
            int imageSize = DensityUtils.dp2px(70f);
            try {
                shareBitmap = Glide.with(activity).asBitmap().load(shareUri).submit(imageSize, imageSize).get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        if (shareBitmap == null) { //没有,使用默认图标
            shareBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_qr_code_screen);
        }
        String logoUrl = event.getLogoUrl();
        Bitmap logoBitmap = null;
        if (logoUrl != null) {
            try {
                logoBitmap = Glide.with(activity).asBitmap().load(logoUrl).submit(0, 0).get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        if (logoBitmap == null) { //没有,使用默认图标
            logoBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.home_title_logo);
        }
        String shareText = event.getShareText();

        int screenHeight = getScreenSize(activity).y;
        int shareBitmapWidth = screenshotBitmap.getWidth();
        // The screenshot part is capped at the screen height, then a 90dp strip is added below it.
        // Example: a 1080x2400 screenshot, a 2340 px screen and 90dp = 270 px give a 1080x2610
        // canvas showing the top 2340 px of the screenshot unscaled.
        int shareBitmapHeight = screenshotBitmap.getHeight() <= screenHeight ? screenshotBitmap.getHeight() : screenHeight;
        int shareBottomShareViewHeight = DensityUtils.dp2px(90f); //底部分享区域高度
        shareBitmapHeight += shareBottomShareViewHeight;
        // RGB_565 has no alpha channel, so the background color fills the canvas before anything
        // is drawn.
        Bitmap shareBitmap2 = Bitmap.createBitmap(shareBitmapWidth, shareBitmapHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(shareBitmap2);
        //背景
        canvas.drawColor(ContextCompat.getColor(activity, R.color.bg_02));
        //截屏图片
        Rect src = new Rect(0, 0, shareBitmapWidth, shareBitmapHeight - shareBottomShareViewHeight);
        canvas.drawBitmap(screenshotBitmap, src, src, null);
        //二维码区域
        canvas.drawBitmap(shareBitmap, null, new Rect(DensityUtils.dp2px(0f), DensityUtils.dp2px(10f)
                + shareBitmapHeight - shareBottomShareViewHeight,
                DensityUtils.dp2px(70f), DensityUtils.dp2px(80f) + shareBitmapHeight - shareBottomShareViewHeight), null);
        //二维码区域左侧 logo
        canvas.drawBitmap(logoBitmap, DensityUtils.dp2px(80f), DensityUtils.dp2px(20f) + shareBitmapHeight - shareBottomShareViewHeight, null);
        //二维码区域左侧 文字
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(ContextCompat.getColor(AppContextHolder.getContext(), R.color.textColor_84));
        textPaint.setTextSize(DensityUtils.dp2px(14f));
        // The text baseline sits 70dp below the strip's top, lined up with the logo at 80dp.
        canvas.drawText(shareText, DensityUtils.dp2px(80f), DensityUtils.dp2px(70f) + shareBitmapHeight - shareBottomShareViewHeight, textPaint);
        return shareBitmap2;
    }


    /**
     * Scales the whole screenshot to the screen height minus navigationBarHeight, keeping its
     * aspect ratio. With a bar, it draws on a full-screen canvas, centered horizontally and moved
     * down by the bar height; otherwise the canvas is exactly the scaled size. Example: a
     * 1080x2400 bitmap, a 1080x2400 screen and a 120 px bar give height 2280 and width
     * 1080*2280/2400 = 1026, drawn at (27,120)-(1053,2400).
     */
    public Bitmap cropToScreen(Bitmap screenshotBitmap, int navigationBarHeight) {
        Point screenSize = getScreenSize(activity);
        int screenWidth = screenSize.x;
        int screenHeight = screenSize.y;
        int bitmapWidth = screenshotBitmap.getWidth();
        int bitmapHeight = screenshotBitmap.getHeight();
        int newBitmapHeight = screenHeight - navigationBarHeight;
        int newBitmapWidth = bitmapWidth * newBitmapHeight / bitmapHeight;
        int startY = 0;
        int startX = 0;
        int endX, endY;
        int newScreenshotWidth;
        Bitmap useBitmap;
        if (navigationBarHeight > 0) {
            useBitmap = Bitmap.createBitmap(screenWidth, screenHeight, screenshotBitmap.getConfig());
            newScreenshotWidth = screenWidth;
            startX = (newScreenshotWidth - newBitmapWidth) / 2;
            startY = navigationBarHeight;
        } else {
            useBitmap = Bitmap.createBitmap(newBitmapWidth, newBitmapHeight, screenshotBitmap.getConfig());
        }
        endX = startX + newBitmapWidth;
        endY = startY + newBitmapHeight;

        Canvas canvas = new Canvas(useBitmap);
        PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);//对图片进行滤波处理,防止缩放后图像失真
        canvas.setDrawFilter(pfd);
        // The background shows on both sides of the centered image and in the top band the size of
        // the bar.
        canvas.drawColor(ContextCompat.getColor(activity, R.color.bg_02));
        Rect src = new Rect(startX, startY, endX, endY);
        canvas.drawBitmap(screenshotBitmap, null, src, null);
        log("生成新截屏的时间:" + TimeUtil.currentTimeMillis());
        return useBitmap;
    }

    /**
     * Usable screen size with the status bar height added to y.
     */
    public static Point getScreenSize(Activity activity) {
        Point point = ScreenUtil.getUsableScreenSize(activity);
        point.y += StatusBarUtils.getStatusBarHeight(activity);
        return point;
    }
    /**
     * 是否存在虚拟按键
     *
     * @param activity 页面
     * @return true：存在
     */
    public static boolean hasNavigationBar(Activity activity) {
        // Reports a bar when the real height exceeds the usable height by more than the status bar
        // height. Example: real 2400, usable 2220 and status bar 63 give a difference of 180,
        // which is more than 63, so true.
        Point usablePoint = ScreenUtil.getUsableScreenSize(activity);
        Point realPoint = ScreenUtil.getRealScreenSize(activity);
        if (realPoint.y - usablePoint.y > StatusBarUtils.getStatusBarHeight(activity)) {
            return true;
        }
        return false;
    }

    public static int getNavigationBarHeight(Activity activity) {
        // Returns 0 when hasNavigationBar is false; otherwise reads the platform's
        // navigation_bar_height dimension in pixels.
        if (!hasNavigationBar(activity)) {
            return 0;
        }
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        // 获取NavigationBar高度
        return resources.getDimensionPixelSize(resourceId);
    }

}
