/*
 * Callback for a click on an item view, given the view and the clicked item.
 */
package com.calneno.common.widget.recyclerview;

import android.view.View;

/**
 * Told of clicks on the item views of a {@link TalentSupportAdapter}.
 */
public interface OnItemClickListener {
    void onItemClick(View view, ClickInfo clickInfo);
}
