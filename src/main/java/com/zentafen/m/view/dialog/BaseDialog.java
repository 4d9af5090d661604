/*
 * Base for the app's dialogs: a subclass supplies its view through createContentView, and onCreate
 * wraps that view in a FrameLayout with a minimum width from getDialogWidth. The bottomSheet flag,
 * fixed at construction, pins the window to the bottom with the DialogAnim_Bottom animation and
 * makes the width full-screen instead of three quarters.
 */
package com.zentafen.m.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.zentafen.m.R;

public abstract class BaseDialog extends Dialog {

    protected boolean bottomSheet;

    public BaseDialog(Context context) {
        this(context, false);
    }

    public BaseDialog(Context context, boolean bottomSheet) {
        this(context, R.style.ZDialog, bottomSheet);
    }

    public BaseDialog(@NonNull Context context, @StyleRes int themeResId) {
        this(context, themeResId, false);
    }

    /**
     * Every other constructor ends here; without a theme ZDialog is used, and bottomSheet defaults
     * to false.
     */
    public BaseDialog(@NonNull Context context, @StyleRes int themeResId, boolean bottomSheet) {
        super(context, themeResId);
        this.bottomSheet = bottomSheet;

        if (bottomSheet) {
            WindowManager.LayoutParams wlp = getWindow().getAttributes();
            wlp.gravity = Gravity.BOTTOM | Gravity.LEFT;
            onWindowAttributesChanged(wlp);
            getWindow().setWindowAnimations(R.style.DialogAnim_Bottom);
        }
    }

    /**
     * Dialog宽度
     */
    protected int getDialogWidth() {
        int width = getContext().getResources().getDisplayMetrics().widthPixels;
        // On a 1080 px wide screen this gives 1080 for a bottom sheet, otherwise 810.
        return bottomSheet ? width : (int) (width * 0.75);
    }

    /**
     * 创建内容视图
     */
    protected abstract View createContentView(ViewGroup root);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewGroup root = new FrameLayout(getContext());
        View content = createContentView(root);
        content.setMinimumWidth(getDialogWidth());
        root.addView(content);
        // Subclasses can look up views only after super.onCreate returns, since the content view
        // is set here.
        setContentView(root);
    }
}
