/*
 * A ViewPager whose paging can be switched off: while locked, touches are neither intercepted nor
 * handled. An IllegalArgumentException thrown during interception is caught and treated as no
 * interception.
 */
package com.zentafen.m.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class HackyViewPager extends ViewPager
{
	private boolean locked = false;

	public HackyViewPager(Context context)
	{ super(context); }

	public HackyViewPager(Context context, AttributeSet attrs)
	{ super(context, attrs); }

	public boolean isLocked()
	{ return locked; }

	public void setLocked(boolean enable)
	{ locked = enable; }

	public void toggleLock()
	{ locked = !locked; }

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		if (!locked)
		{
			try { return super.onInterceptTouchEvent(event); }
			catch (IllegalArgumentException ignored) { }
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{ return !locked && super.onTouchEvent(event); }
}
