/*
 * Wraps a PopupWindow configured once by Builder, whose setters only record values until build
 * creates the window. The wrapper then shows and dismisses that single instance. Size defaults to
 * -2 both ways (wrap content), and the background is always a transparent drawable.
 */
package com.zentafen.m.view.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

/**
 * A PopupWindow made by a {@link Builder}: content layout, size, outside-touch and focus.
 */
public class CommonPopupWindow {

    private final PopupWindow popupWindow;

    private CommonPopupWindow(PopupWindow popupWindow) {
        this.popupWindow = popupWindow;
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    /**
     * Shows the popup for the anchor's window. Above Android 6 a full-height popup shown as a
     * drop-down covers the whole screen, so it is placed at the window's top-left there and the
     * content leaves room for the anchor itself; below that it drops down under the anchor.
     */
    public void showAt(View anchor) {
        // The test is strictly above M, so API level 23 itself still takes the drop-down branch.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.START, 0, 0);
        } else {
            popupWindow.showAsDropDown(anchor);
        }
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public static class Builder {
        private final Context context;
        private View contentView;
        /**
         * -2 is wrap content, and it stays so unless setSize is called.
         */
        private int width = -2;
        private int height = -2;
        private boolean outsideTouchable;
        private boolean focusable;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContentView(int layoutId) {
            // Inflated with no parent, so the root's layout_ attributes are not applied; the
            // popup's size comes from setSize instead.
            this.contentView = LayoutInflater.from(context).inflate(layoutId, null);
            return this;
        }

        /** Width and height in px, or the LayoutParams constants (-1 match parent, -2 wrap content). */
        public Builder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setOutsideTouchable(boolean outsideTouchable) {
            this.outsideTouchable = outsideTouchable;
            return this;
        }

        public Builder setFocusable(boolean focusable) {
            this.focusable = focusable;
            return this;
        }

        public CommonPopupWindow build() {
            // setContentView has to be called before build, since contentView goes straight into
            // the window here. Focusable is fixed at construction.
            PopupWindow window = new PopupWindow(contentView, width, height, focusable);
            window.setOutsideTouchable(outsideTouchable);
            // A non-null background keeps outside-touch and back-key dismissal working on platform
            // levels that need one, while transparency leaves the content's own look.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            return new CommonPopupWindow(window);
        }
    }
}
