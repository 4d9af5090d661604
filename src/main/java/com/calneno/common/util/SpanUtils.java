/*
 * Builds one SpannableStringBuilder by appending pieces and remembers where the latest piece
 * began, so a style call applies to that piece alone. Calls chain: append or appendImage sets
 * lastStart, then setForegroundColor spans from lastStart to the current end. create returns the
 * live builder rather than a copy, so later appends still change text already handed out.
 */
package com.calneno.common.util;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;

/**
 * Builds styled text piece by piece: append text or an image, then style the last piece.
 */
public class SpanUtils {

    /** Bold text, for words that must stand out. */
    public static class HighlightSpan extends CharacterStyle {
        @Override
        public void updateDrawState(TextPaint tp) {
            // Fake bold covers fonts with no bold face; the bold typeface is set as well for fonts
            // that have one.
            tp.setFakeBoldText(true);
            tp.setTypeface(Typeface.create(tp.getTypeface(), Typeface.BOLD));
        }
    }

    private final SpannableStringBuilder builder = new SpannableStringBuilder();
    /**
     * Start index of the last appended piece; before any append it is 0, so a colour set then
     * covers an empty range.
     */
    private int lastStart;

    public SpanUtils append(CharSequence text) {
        lastStart = builder.length();
        // Null appends nothing, and lastStart then equals the length, so a following style covers
        // no text.
        builder.append(text == null ? "" : text);
        return this;
    }

    /**
     * Appends the drawable as an image; align is an ImageSpan alignment (0 = bottom, 1 = baseline).
     */
    public SpanUtils appendImage(int drawableRes, int align) {
        lastStart = builder.length();
        // A single space is the placeholder character that the ImageSpan draws the drawable over.
        builder.append(" ");
        builder.setSpan(new ImageSpan(AppContextHolder.getContext(), drawableRes, align),
                lastStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    /** Colours the last appended piece. */
    public SpanUtils setForegroundColor(int color) {
        // EXCLUSIVE_EXCLUSIVE keeps text appended later from taking on the colour. For example,
        // append("ab") then append("cd") then a colour covers indices 2 to 4, only "cd".
        builder.setSpan(new ForegroundColorSpan(color), lastStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public SpannableStringBuilder create() {
        return builder;
    }
}
