/*
 * Keeps the message in a field and pushes it into the text view whenever both exist. setMessage
 * before show only stores it, onCreate applies it once the layout is inflated, and later
 * setMessage calls update the shown line directly.
 */
package com.zentafen.m.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zentafen.m.R;

/**
 * Small modal progress dialog: a spinner with an optional message under it. The message may be
 * set before or while the dialog shows; an empty message hides the text line. Back cancels it,
 * touching outside does not.
 */
public class LoadingDialog extends Dialog {

    private CharSequence message;
    private TextView messageView;

    public LoadingDialog(@NonNull Context context) {
        super(context, R.style.ZDialog_Transparent);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        // The view exists only after setContentView; until then messageView stays null and
        // applyMessage returns early.
        messageView = findViewById(R.id.loading_message);
        applyMessage();
    }

    public LoadingDialog setMessage(String message) {
        this.message = message;
        applyMessage();
        return this;
    }

    public CharSequence getMessage() {
        return message;
    }

    private void applyMessage() {
        if (messageView == null) {
            return;
        }
        messageView.setText(message);
        // A null or empty message collapses the line with GONE, so no blank space is left under
        // the spinner.
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }
}
