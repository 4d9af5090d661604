package com.zentafen.m.tool.image;

import android.graphics.Bitmap;

import com.zentafen.m.feature.share.ScreenShotEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 截屏 事件 投递 管理器
 */
public final class ScreenshotPoster {

    /**
     * 通过 eventBus 发送截屏事件
     *
     * @param bitmap   截屏数据
     */
    public static void postScreenshot(ScreenshotDetector.ScreenshotListener callback, Bitmap bitmap) {
        // Only the bitmap is set on the event here.
        ScreenShotEvent event = new ScreenShotEvent();
        event.setBitmap(bitmap);
        EventBus.getDefault().post(event);
    }
}
