/*
 * An AppCompatEditText that adds getPhone, which reads the field's text with whitespace and
 * hyphens stripped.
 */
package com.zentafen.m.view;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Phone number input. getPhone returns the typed number without spaces or dashes, which is the
 * form the sign-in screens join to the dialing code.
 */
public class PhoneEditText extends AppCompatEditText {

    public PhoneEditText(Context context) {
        super(context);
    }

    public PhoneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhoneEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Never null; "138 1234-5678" gives "13812345678".
     */
    public String getPhone() {
        Editable text = getText();
        // A null Editable yields the empty string, so getPhone never returns null.
        if (text == null) {
            return "";
        }
        // The pattern removes every whitespace character and every hyphen anywhere in the text;
        // other characters such as "+" stay.
        return text.toString().replaceAll("[\\s-]", "");
    }
}
