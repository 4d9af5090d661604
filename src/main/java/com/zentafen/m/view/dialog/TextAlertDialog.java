/*
 * Alert dialog with a title, a message and up to two buttons. Each setter stores its values in
 * fields and calls the matching apply method. Those methods do nothing until onCreate has looked
 * up the views, and onCreate then applies every stored value, so setters work both before and
 * after show(). An empty title, message or button text hides that part and its divider. A button
 * without a listener dismisses the dialog.
 */
package com.zentafen.m.view.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.zentafen.m.R;

public class TextAlertDialog extends BaseDialog {
    private TextView titleView;
    private TextView messageView;
    private Button negativeButton;
    private Button positiveButton;

    private CharSequence title;
    private CharSequence message;
    private CharSequence negativeText;
    private CharSequence positiveText;

    /**
     * Zero colors, typefaces and sizes keep the layout's own values; see the apply methods.
     */
    @ColorInt
    private int titleTextColor;
    private int titleTypeface;
    private float titleTextSize;
    private Drawable titleIcon;

    @ColorInt
    private int contentTextColor;
    private int messageTypeface;
    private int messageGravity;
    private float messageTextSize;
    private Rect messagePadding;

    private float negativeTextSize;
    @ColorInt
    private int negativeTextColor;
    private View.OnClickListener negativeListener;
    private float positiveTextSize;
    @ColorInt
    private int positiveTextColor;
    private View.OnClickListener positiveListener;

    private View titleDivider;
    private View messageDivider;
    private View buttonDivider;
    private boolean showTitleDivider = true;
    private int titleGravity;    //设置标题的对齐方式
    /**
     * Root height in pixels; zero or less keeps the layout's height.
     */
    private int contentHeight;

    private LinearLayout rootLayout;

    public TextAlertDialog(Context context) {
        super(context);
        // The defaults give a prompt title plus confirm and cancel buttons; passing null or empty
        // text hides a button.
        title = context.getString(R.string.title_prompt);
        positiveText = context.getString(R.string.common_confirm);
        negativeText = context.getString(R.string.common_cancel);
        titleGravity = Gravity.CENTER;
    }

    /**
     * A caller's listener replaces the default dismissal, so it must call dismiss() itself if the
     * dialog should close.
     */
    private View.OnClickListener withDismiss(final View.OnClickListener listener) {
        if (listener == null) {
            return v -> dismissOnClick(v);
        }
        return listener;
    }

    private void dismissOnClick(View view) {
        dismiss();
    }

    private void applyContentHeight() {
        // Needs both the root layout from onCreate and a positive height; before onCreate the
        // value waits in contentHeight.
        if (rootLayout != null && contentHeight > 0) {
            rootLayout.getLayoutParams().height = contentHeight;
        }
    }

    private void applyMessage() {
        if (messageView != null) {
            messageView.setGravity(messageGravity);
            // Typeface values are style constants for Typeface.defaultFromStyle, such as
            // Typeface.BOLD.
            if (messageTypeface != 0) {
                messageView.setTypeface(Typeface.defaultFromStyle(messageTypeface));
            }
            if (messageTextSize > 0) {
                // Message, title and button sizes are all in dip, not sp.
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, messageTextSize);
            }
            if (contentTextColor != 0) {
                messageView.setTextColor(contentTextColor);
            }
            if (messagePadding != null) {
                messageView.setPadding(messagePadding.left, messagePadding.top, messagePadding.right, messagePadding.bottom);
            }
            // Visibility is recomputed on every call, so clearing the message later hides it
            // again.
            if (TextUtils.isEmpty(message)) {
                messageDivider.setVisibility(View.GONE);
                messageView.setVisibility(View.GONE);
            } else {
                messageDivider.setVisibility(View.VISIBLE);
                messageView.setVisibility(View.VISIBLE);
            }
            messageView.setText(message);
        }
    }

    private void applyNegativeButton() {
        if (negativeButton != null) {
            if (negativeTextSize > 0) {
                negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, negativeTextSize);
            }
            if (negativeTextColor != 0) {
                negativeButton.setTextColor(negativeTextColor);
            }
            // With no text the button is hidden and keeps the raw listener, which may be null.
            if (TextUtils.isEmpty(negativeText)) {
                negativeButton.setVisibility(View.GONE);
                buttonDivider.setVisibility(View.GONE);
                negativeButton.setOnClickListener(negativeListener);
            } else {
                negativeButton.setVisibility(View.VISIBLE);
                // The divider shows only when both buttons have text; then the negative button
                // takes level 3 and the positive one level 2, while a lone button uses level 0.
                if (TextUtils.isEmpty(positiveText)) {
                    buttonDivider.setVisibility(View.GONE);
                    negativeButton.getBackground().setLevel(0);
                } else {
                    buttonDivider.setVisibility(View.VISIBLE);
                    negativeButton.getBackground().setLevel(3);
                }
                negativeButton.setOnClickListener(withDismiss(negativeListener));
            }
            negativeButton.setText(negativeText);
        }
    }

    private void applyPositiveButton() {
        if (positiveButton != null) {
            if (positiveTextSize > 0) {
                positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, positiveTextSize);
            }
            if (positiveTextColor != 0) {
                positiveButton.setTextColor(positiveTextColor);
            }
            if (TextUtils.isEmpty(positiveText)) {
                positiveButton.setVisibility(View.GONE);
                buttonDivider.setVisibility(View.GONE);
                positiveButton.setOnClickListener(positiveListener);
            } else {
                positiveButton.setVisibility(View.VISIBLE);
                // A setter called after onCreate re-runs only its own button's apply method.
                if (TextUtils.isEmpty(negativeText)) {
                    buttonDivider.setVisibility(View.GONE);
                    positiveButton.getBackground().setLevel(0);
                } else {
                    buttonDivider.setVisibility(View.VISIBLE);
                    positiveButton.getBackground().setLevel(2);
                }
                positiveButton.setOnClickListener(withDismiss(positiveListener));
            }
            positiveButton.setText(positiveText);
        }
    }

    private void applyTitle() {
        if (titleView != null) {
            if (titleTypeface != 0) {
                titleView.setTypeface(Typeface.defaultFromStyle(titleTypeface));
            }
            if (titleTextSize > 0) {
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
            }
            if (titleTextColor != 0) {
                titleView.setTextColor(titleTextColor);
            }
            titleView.setGravity(titleGravity);
            if (TextUtils.isEmpty(title)) {
                titleDivider.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
            } else {
                // Without the title divider, the message's top padding is removed. Since onCreate
                // runs applyMessage afterwards, a padding Rect passed with the message replaces
                // this.
                if (showTitleDivider) {
                    titleDivider.setVisibility(View.VISIBLE);
                } else {
                    titleDivider.setVisibility(View.GONE);
                    messageView.setPadding(messageView.getPaddingLeft(), 0, messageView.getPaddingRight(), messageView.getPaddingBottom());
                }
                titleView.setVisibility(View.VISIBLE);
            }
            titleView.setText(title);
            // A null icon clears any left drawable.
            titleView.setCompoundDrawablesWithIntrinsicBounds(titleIcon, null, null, null);
        }
    }

    @Override
    protected View createContentView(ViewGroup root) {
        return View.inflate(getContext(), R.layout.dialog_alert, null);
    }

    /**
     * The view getters return null until onCreate has run.
     */
    public TextView getMessageView() {
        return messageView;
    }

    public TextView getNegativeButton() {
        return negativeButton;
    }

    public TextView getPositiveButton() {
        return positiveButton;
    }

    public TextView getTitleView() {
        return titleView;
    }

    /**
     * Takes effect at once if the dialog has been created, otherwise when onCreate runs.
     */
    public TextAlertDialog setContentHeight(int contentHeight) {
        this.contentHeight = contentHeight;
        applyContentHeight();
        return this;
    }

    public TextAlertDialog setMessage(CharSequence message) {
        // Centered, with size and color 0 so the layout's defaults stay; it also clears any
        // earlier padding Rect.
        return setMessageWithGravity(message, Gravity.CENTER, 0, 0);
    }

    public TextAlertDialog setMessageStyle(CharSequence message, float textSize, @ColorInt int color, int gravity, int typeface) {
        this.messageGravity = gravity;
        this.messageTypeface = typeface;
        this.message = message;
        this.messageTextSize = textSize;
        this.contentTextColor = color;
        applyMessage();
        return this;
    }

    public TextAlertDialog setMessageWithGravity(CharSequence message, int gravity, float contentTextSize, @ColorInt int textColor) {
        return setMessageWithGravity(message, gravity, contentTextSize, textColor, (Rect) null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate inflates the layout through createContentView, so the lookups below must
        // follow it.
        super.onCreate(savedInstanceState);
        rootLayout = (LinearLayout) findViewById(R.id.alert_root);
        // Three quarters of the screen width, since the constructor never enables bottomSheet.
        rootLayout.getLayoutParams().width = getDialogWidth();
        applyContentHeight();
        titleView = (TextView) findViewById(R.id.title);
        messageView = (TextView) findViewById(R.id.message);
        negativeButton = (Button) findViewById(R.id.negativeButton);
        positiveButton = (Button) findViewById(R.id.positiveButton);
        titleDivider = findViewById(R.id.line_title);
        messageDivider = findViewById(R.id.line_message);
        buttonDivider = findViewById(R.id.line_btn);
        // applyTitle needs messageView already assigned, and applyMessage, which runs after it,
        // may reset that padding.
        applyTitle();
        applyMessage();
        applyPositiveButton();
        applyNegativeButton();
    }

    public TextAlertDialog setMessageWithGravity(CharSequence message, int gravity, float contentTextSize, @ColorInt int textColor, Rect padding) {
        this.message = message;
        this.messageGravity = gravity;
        this.messageTextSize = contentTextSize;
        this.contentTextColor = textColor;
        this.messagePadding = padding;
        applyMessage();
        return this;
    }

    public TextAlertDialog setNegativeButton(CharSequence text, View.OnClickListener listener) {
        // A size and color of 0 keep the layout's defaults.
        return setNegativeButtonStyled(text, 0, 0, listener);
    }

    public TextAlertDialog setNegativeButtonStyled(CharSequence text, float contentTextSize, @ColorInt int textColor, View.OnClickListener listener) {
        this.negativeTextSize = contentTextSize;
        this.negativeTextColor = textColor;
        this.negativeText = text;
        this.negativeListener = listener;
        applyNegativeButton();
        return this;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Overriding Dialog.setTitle routes it into this dialog's own title view: centered, no
        // icon, divider shown.
        setTitleWithIcon(title, Gravity.CENTER, null, true);
    }

    public TextAlertDialog setTitleStyle(CharSequence title, float textSize, @ColorInt int color, int gravity, int typeface) {
        this.titleGravity = gravity;
        this.titleTypeface = typeface;
        this.title = title;
        this.titleTextSize = textSize;
        this.titleTextColor = color;
        applyTitle();
        return this;
    }

    public TextAlertDialog setPositiveButton(CharSequence text, View.OnClickListener listener) {
        return setPositiveButtonStyled(text, 0, 0, listener);
    }

    /**
     * Passing false for showDivider also removes the message's top padding; see applyTitle.
     */
    public TextAlertDialog setTitleWithIcon(CharSequence title, int gravity, Drawable icon, boolean showDivider) {
        this.title = title;
        this.titleGravity = gravity;
        this.titleIcon = icon;
        this.showTitleDivider = showDivider;
        applyTitle();
        return this;
    }

    public TextAlertDialog setPositiveButtonStyled(CharSequence text, float contentTextSize, @ColorInt int color, View.OnClickListener listener) {
        this.positiveText = text;
        this.positiveTextSize = contentTextSize;
        this.positiveTextColor = color;
        this.positiveListener = listener;
        applyPositiveButton();
        return this;
    }
}
