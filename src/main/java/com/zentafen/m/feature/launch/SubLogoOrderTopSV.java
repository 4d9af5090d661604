/*
 * Draws a spinning wheel icon, scaled to 35dp square, on a transparent surface placed above the
 * window, using its own thread. The thread starts when the surface is first created. Every 100 ms
 * it clears the canvas and redraws the icon rotated another 24 degrees, and after startFade each
 * frame is 30 alpha points fainter. Drawing stops when the icon has fully faded, when the surface
 * is destroyed, or when no canvas can be locked.
 */
package com.zentafen.m.feature.launch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zentafen.m.R;
import com.calneno.common.util.DensityUtils;

public class SubLogoOrderTopSV extends SurfaceView implements
        SurfaceHolder.Callback, Runnable {
    
    SurfaceHolder waitpurchase_sfh;
    
    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_zzc_wheel_02);
    
    boolean threadFlag,isStatr;
    
    Thread waitpurchase_thread;
    
    public SubLogoOrderTopSV(Context context, AttributeSet attrs) {
        super(context, attrs);
        int size = DensityUtils.dp2px(35.0F);
        bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
        waitpurchase_sfh = this.getHolder();
        waitpurchase_sfh.addCallback(this);
        setZOrderOnTop(true);//设置画布  背景透明
        waitpurchase_sfh.setFormat(PixelFormat.TRANSPARENT);
        waitpurchase_thread = new Thread(this);
    }
    
    public void surfaceCreated(SurfaceHolder holder) {
        threadFlag = true;
        // A Thread cannot be restarted, so it is started only while still NEW; once its loop has
        // ended, a recreated surface gets no more drawing.
        if (waitpurchase_thread.getState() == Thread.State.NEW)
            waitpurchase_thread.start();
    }
    
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }
    public void surfaceDestroyed(SurfaceHolder holder) {
        threadFlag = false;
    }
    
    
    /**
     * 开始渐变
     */
    public void startFade() {
        isStatr = true;
    }
    
    @Override
    public void run() {
        SurfaceHolder sh = waitpurchase_sfh;
        int y = 0;
        Paint paint = new Paint();//声明画笔
        paint.setAntiAlias(true);//开启抗锯齿
        int alpha = 255;
        Matrix matrix = new Matrix();
        
        while (threadFlag && alpha > 0) {
            try {
                Canvas canvas = sh.lockCanvas(); // 同步锁定Canvas
                if (canvas == null) {
                    break;
                }
                Paint paint2 = new Paint();
                paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                paint2.setColor(Color.RED);
                // CLEAR mode wipes the previous frame to transparent, so the paint colour has no
                // effect.
                canvas.drawPaint(paint2);
                y += 24;
                // At 24 degrees per 100 ms frame, the icon makes one full turn every 15 frames, or
                // 1.5 s, about its centre.
                matrix.setRotate(y % 360, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                if (isStatr) {
                    // From 255, alpha goes 225, 195 and on down to 15, then clamps to 0 on the
                    // ninth faded frame. That frame is still drawn, and then the loop ends.
                    alpha = alpha - 30;
                    if (alpha <= 0) {
                        alpha = 0;
                    }
                    paint.setAlpha(alpha);
                }
                canvas.drawBitmap(bitmap, matrix, paint);
                sh.unlockCanvasAndPost(canvas);
                Thread.sleep(100);
            } catch (Exception e) {
                // A failed frame is printed, and the loop carries on.
                e.printStackTrace();
            }
        }
        
    }
}
