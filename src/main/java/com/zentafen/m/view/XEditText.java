/*
 * Extends AppCompatEditText with two hooks for a container that manages several boxes. Context
 * menu actions and multi-character keyboard commits are first offered to
 * OnTextContextMenuListener, and the default handling is skipped when it returns true. Every
 * selection change is reported together with the previous range, which the view keeps in
 * lastSelStart and lastSelEnd. The keyboard hook works by wrapping the InputConnection that the
 * superclass creates.
 */
package com.zentafen.m.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText that reports selection changes and paste requests, so a container (e.g.
 * CaptchaLayout) can spread pasted text over several boxes. Text committed by the keyboard in one
 * go (more than one character, e.g. a suggested SMS code) counts as pasted.
 */
public class XEditText extends AppCompatEditText {

    /** Told of a paste: from the context menu (menu item id) or committed by the keyboard (text). */
    public interface OnTextContextMenuListener {
        /** Returns true when it handled the paste, so the box doesn't paste itself. */
        boolean onTextContextMenu(XEditText v, int keyCode, boolean isPasted, CharSequence pasted);
    }

    public interface OnSelectionChangedListener {
        void onSelectionChanged(XEditText v, int oldSelectStart, int oldSelectEnd, int selectStart, int selectEnd);
    }

    private OnTextContextMenuListener onTextContextMenuListener;
    private OnSelectionChangedListener onSelectionChangedListener;
    /**
     * The range reported as old on the next change; written after each report.
     */
    private int lastSelStart;
    private int lastSelEnd;

    public XEditText(Context context) {
        super(context);
    }

    public XEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnTextContextMenuListener(OnTextContextMenuListener listener) {
        this.onTextContextMenuListener = listener;
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.onSelectionChangedListener = listener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Every menu item, not only paste, is offered here, with its id as keyCode and isPasted
        // false. A true result skips the menu action.
        if (onTextContextMenuListener != null
                && onTextContextMenuListener.onTextContextMenu(this, id, false, null)) {
            return true;
        }
        return super.onTextContextMenuItem(id);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Called from TextView's constructor too, before this class's fields are set.
        if (onSelectionChangedListener != null) {
            // The old values are the range recorded by the previous call.
            onSelectionChangedListener.onSelectionChanged(this, lastSelStart, lastSelEnd, selStart, selEnd);
        }
        lastSelStart = selStart;
        lastSelEnd = selEnd;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection base = super.onCreateInputConnection(outAttrs);
        // Without a base connection there is nothing to wrap, and the multi-character hook does
        // not apply.
        if (base == null) {
            return null;
        }
        // The wrapper passes everything to base except commitText.
        return new InputConnectionWrapper(base, true) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                // Single characters are normal typing and always go through. Longer commits go to
                // the listener with keyCode 0 and isPasted true; if it returns true the text is
                // not inserted, but the commit still reports success.
                if (text != null && text.length() > 1 && onTextContextMenuListener != null
                        && onTextContextMenuListener.onTextContextMenu(XEditText.this, 0, true, text)) {
                    return true;
                }
                return super.commitText(text, newCursorPosition);
            }
        };
    }
}
