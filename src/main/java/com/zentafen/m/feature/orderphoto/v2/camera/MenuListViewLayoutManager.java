/*
 * LinearLayoutManager whose vertical scrolling can be switched off; CameraActivity also reads the
 * flag to ignore item taps while it is off.
 */
package com.zentafen.m.feature.orderphoto.v2.camera;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class MenuListViewLayoutManager extends LinearLayoutManager {

    private boolean scrollEnabled = true;

    public MenuListViewLayoutManager(Context context) {
        super(context);
    }

    public boolean isScrollEnabled() {
        return scrollEnabled;
    }

    public void setScrollEnabled(boolean flag) {
        this.scrollEnabled = flag;
    }

    @Override
    public boolean canScrollVertically() {
        // Both the flag and the base orientation check must allow scrolling.
        return scrollEnabled && super.canScrollVertically();
    }
}
