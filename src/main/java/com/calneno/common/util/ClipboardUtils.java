/*
 * Copies text to and reads text from the system clipboard via the application context. When no
 * clipboard service is found, it does nothing or returns empty text.
 */
package com.calneno.common.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

/**
 * Reads and writes the system clipboard.
 */
public final class ClipboardUtils {

    private ClipboardUtils() {
    }

    private static ClipboardManager manager() {
        return (ClipboardManager) AppContextHolder.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * Puts the text on the clipboard and then shows the toast, if one is given.
     */
    public static void copy(CharSequence text, String toast) {
        ClipboardManager cm = manager();
        if (cm == null) {
            return;
        }
        // The clip is labelled "text"; null text copies an empty string.
        cm.setPrimaryClip(ClipData.newPlainText("text", text == null ? "" : text));
        if (!TextUtils.isEmpty(toast)) {
            ToastUtil.show(toast);
        }
    }

    /** The clipboard's first item as text; empty when there is none. */
    public static CharSequence getText() {
        ClipboardManager cm = manager();
        // An empty result stands for no service, no clip or no items alike.
        if (cm == null || !cm.hasPrimaryClip()) {
            return "";
        }
        ClipData clip = cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return "";
        }
        // Non-text items such as URIs or intents are turned into text as well.
        CharSequence text = clip.getItemAt(0).coerceToText(AppContextHolder.getContext());
        return text == null ? "" : text;
    }
}
