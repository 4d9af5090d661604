/*
 * Draws three filled sine waves in white at decreasing opacity, each scrolling sideways at its own
 * speed, and redraws about every 30 ms. onSizeChanged sizes every array to the view width and
 * fills baseWave with one full sine period across it. Each onDraw rotates baseWave by each wave's
 * offset into wave1 to wave3 and paints one vertical line per pixel column from the wave down to
 * the bottom. It then advances the offsets and schedules the next frame. Drawing needs
 * onSizeChanged to have run first, and each frame schedules the one after it.
 */
package com.zentafen.m.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.View;

import com.calneno.common.util.DensityUtils;

/**
 * 三层横向移动的正弦波动画
 */
public class DynamicWaveView extends View
{
	
	//波形的振幅；
	private static final float amplitude = DensityUtils.dp2px(15);
	
	/**View的宽度；每个像素列一个采样点*/
	private int waveCount;
	
	/**View的高度；唯一确定Y轴的位置；*/
	private int viewHeight;
	
	// 基础的波形的数组；
	private float[] baseWave;
	// 3个不同的波求；wave1是由baseWave按照速度1横向位移产生；wave2是由baseWave按照速度2
	// 横向位移产生；wave3是由baseWave按照速度3横向位移产生；
	private float[] wave1;
	private float[] wave2;
	private float[] wave3;
	
	// 3个波的移动速度，速度越快，矢量值越大
	private int speed1 = DensityUtils.dp2px(7);
	private int speed2 = DensityUtils.dp2px(5);
	private int speed3 = DensityUtils.dp2px(3);
	
	private int offset1; // 波形的移动位置；
	private int offset2;
	private int offset3;
	
	// 横向（X轴）点与点的最小夹角；
	private float angleStep;
	// 三个画笔的颜色分别为：白色、80%不透明白色、50%不透明白色；
	private Paint whitePaint = new Paint();
	private Paint translucentPaint;
	private Paint opaquePaint;
	
	//常用标签常量
	private static final int NO_FLAGS = 0;
	
	//常用颜色常量
	private static final int COLOR_WHITE = 0xffffffff;
	private static final int COLOR_TRANSLUCENT_WHITE = 0xccffffff;
	private static final int COLOR_MAX_ALPHA = 0x7fffffff;
	
	//速度
	private static final int SPEED_FAST_DP = 7;
	private static final int SPEED_MEDIUM_DP = 5;
	private static final int SPEED_SLOW_DP = 3;
	
	//绘制时使用的画笔标志过滤
	private DrawFilter drawFilter;
	
	public DynamicWaveView(Context context,AttributeSet attrs)
	{
		super(context,attrs);
		whitePaint.setAntiAlias(true);
		whitePaint.setStyle(Paint.Style.FILL);
		whitePaint.setColor(COLOR_WHITE);
		
		translucentPaint=new Paint();
		translucentPaint.setAntiAlias(true);
		translucentPaint.setStyle(Paint.Style.FILL);
		translucentPaint.setColor(COLOR_TRANSLUCENT_WHITE); // (0xccffffff)80%的不透明度
		
		opaquePaint = new Paint();
		opaquePaint.setAntiAlias(true);
		opaquePaint.setStyle(Paint.Style.FILL);
		//(0x7fffffff)50%的不透明度.
		opaquePaint.setColor(COLOR_MAX_ALPHA);
		//为画笔加上抗锯齿和位图过滤标志
		drawFilter = new PaintFlagsDrawFilter(NO_FLAGS,Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	}
	
	/**
	 * Rotates baseWave left by each offset: the element at the offset moves to index 0 and the
	 * first offset elements wrap to the end. With width 100 and offset1 of 30, wave1[0..69] is
	 * baseWave[30..99] and wave1[70..99] is baseWave[0..29].
	 */
	private void shiftWaves()
	{
		//产生移动效果
		int length = baseWave.length;
		System.arraycopy(baseWave,offset1,wave1,0,length - offset1);
		// The count length - (length - offset1) equals offset1, the number of samples that wrap.
		System.arraycopy(baseWave,0,wave1,length - offset1,length - (length - offset1));
		
		System.arraycopy(baseWave,offset2,wave2,0,length - offset2);
		System.arraycopy(baseWave,0,wave2,length - offset2,length - (length - offset2));
		
		System.arraycopy(baseWave,offset3,wave3,0,length - offset3);
		System.arraycopy(baseWave,0,wave3,length - offset3,length - (length - offset3));
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// The filter turns on anti-aliasing and bitmap filtering for every paint drawn on this
		// canvas.
		canvas.setDrawFilter(drawFilter);
		shiftWaves();
		/**
		 * 循环的过程中，X轴是不断增加的，三个波按照自己的频率（角速度*Sin(x)）计算出Y坐标值
		 *
		 * 由于Y轴向下是增大的，所以需要使用一个viewHeight - y的操作，才是相对于坐标原点(0,viewHeight)的Y轴坐标值 ；
		 */
		for (int i = 0; i < waveCount; i++)
		{
			// Each column is a line from the wave height, lifted 40 dp above the bottom, down to
			// the bottom edge. The solid white wave is drawn first so the two translucent waves
			// blend over it.
			canvas.drawLine(i,
					viewHeight - wave1[i] - DensityUtils.dp2px(40), i, viewHeight,
					whitePaint);
			canvas.drawLine(i,
					viewHeight - wave2[i] - DensityUtils.dp2px(40), i, viewHeight,
					translucentPaint);
			canvas.drawLine(i,
					viewHeight - wave3[i] - DensityUtils.dp2px(40), i, viewHeight,
					opaquePaint);
		}
		// Offsets advance after drawing, so the next frame shifts each wave further left by its
		// speed.
		offset1 += speed1; // 移动波形
		offset2 += speed2;
		offset3 += speed3;
		
		// Resetting after one full width, which is one sine period, keeps each offset usable as a
		// start index in shiftWaves.
		if (offset1 >= waveCount) // 如果移动了一个完整波形，就复位
		{ offset1 = 0; }
		if (offset2 > waveCount)
		{ offset2 = 0; }
		if (offset3 > waveCount)
		{ offset3 = 0; }
		
		// Schedules the next frame 30 ms later, roughly 33 frames a second; postInvalidate makes
		// onDraw run again and continue the loop.
		postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				postInvalidate();
			}
		},30);
	}
	
	@Override
	protected void onSizeChanged(int width,int height,int oldw,int oldh)
	{
		super.onSizeChanged(width,height,oldw,oldh);
		
		// One sample per pixel column, so the width is also the sample count.
		this.waveCount = width;
		this.viewHeight = height;
		baseWave = new float[width];
		wave1 = new float[width];
		wave2 = new float[width];
		wave3 = new float[width];
		
		// Spreads one 2π period over the width. At 360 px, each column advances one degree, so
		// column 90 holds amplitude times sin 90°, the crest.
		angleStep = (float) (Math.PI * 2 / width);
		for (int i = 0; i < waveCount; i++)
		{
			baseWave[i] = (float) (0 + amplitude * Math.sin(angleStep * i));
		}
	}
}
