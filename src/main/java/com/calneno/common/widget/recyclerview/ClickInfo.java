/*
 * Pairs a clicked item's adapter position with the item that was at that position when it was
 * clicked.
 */
package com.calneno.common.widget.recyclerview;

/**
 * The item a click in a {@link TalentSupportAdapter} list was on.
 */
public class ClickInfo {
    public final int position;
    public final Object data;

    public ClickInfo(int position, Object data) {
        this.position = position;
        this.data = data;
    }
}
