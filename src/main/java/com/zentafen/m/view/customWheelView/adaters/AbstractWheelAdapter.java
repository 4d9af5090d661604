/*
 * Base adapter that turns indexes into TextView-based item views for a wheel. Subclasses supply
 * getItemsCount and getItemText. getItemView inflates or reuses a view, finds its TextView, fills
 * in the text and a size chosen by currentIndex, then calls configureTextView for styling. Empty
 * slots come from getEmptyItem, which gives null unless emptyItemResourceId is set. Registered
 * observers are kept in a list created on first use.
 */
package com.zentafen.m.view.customWheelView.adaters;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Text items of a WheelView. Each item is inflated from the item layout and its text goes into the
 * TextView with the item text id (or the item itself when that id is 0). The item at the current
 * index gets the current text size, the others the normal size (sp). Every item TextView made is
 * kept in {@link #getItemViews()}, so callers can restyle the visible items.
 */
public abstract class AbstractWheelAdapter {

    /** Item layout id meaning "a plain TextView". */
    public static final int TEXT_VIEW_ITEM_RESOURCE = -1;
    /**
     * Resource id 0: inflateView makes no view, and findTextView takes the item itself as the
     * TextView.
     */
    protected static final int NO_RESOURCE = 0;

    public static final int DEFAULT_TEXT_COLOR = 0xFF585858;

    protected final Context context;
    protected final LayoutInflater inflater;
    protected int itemResourceId;
    protected int itemTextResourceId;
    /**
     * Left at NO_RESOURCE, getEmptyItem has no layout to inflate and returns null unless a
     * convertView is passed.
     */
    protected int emptyItemResourceId = NO_RESOURCE;

    /**
     * Only decides which item gets currentTextSize. Views already filled keep their size until
     * getItemView runs for them again.
     */
    private int currentIndex;
    private final int currentTextSize;
    private final int normalTextSize;

    /**
     * Grows with every distinct TextView filled; the contains check keeps a reused view from being
     * listed twice.
     */
    private final ArrayList<View> itemViews = new ArrayList<>();
    private List<DataSetObserver> dataSetObservers;

    /**
     * @param itemResource     the item layout, or {@link #TEXT_VIEW_ITEM_RESOURCE}
     * @param itemTextResource the id of the item's TextView, 0 when the item is the TextView
     * @param currentIndex     the item shown with the current text size
     * @param currentTextSize  text size (sp) of the current item
     * @param normalTextSize   text size (sp) of the other items
     */
    protected AbstractWheelAdapter(Context context, int itemResource, int itemTextResource,
                                   int currentIndex, int currentTextSize, int normalTextSize) {
        this.context = context;
        this.itemResourceId = itemResource;
        this.itemTextResourceId = itemTextResource;
        this.currentIndex = currentIndex;
        this.currentTextSize = currentTextSize;
        this.normalTextSize = normalTextSize;
        this.inflater = LayoutInflater.from(context);
    }

    /** Number of items. */
    public abstract int getItemsCount();

    /** The text of the item. */
    protected abstract CharSequence getItemText(int index);

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    /** The item TextViews made so far. */
    public ArrayList<View> getItemViews() {
        return itemViews;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    /** The view of the item, reusing convertView when given; null for an index out of range. */
    public View getItemView(int index, View convertView, ViewGroup parent) {
        // Null for indexes outside 0 to getItemsCount() - 1, e.g. -1 or the count itself.
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        if (convertView == null) {
            // With nothing to reuse, a new view comes from the item layout, or a plain TextView
            // for TEXT_VIEW_ITEM_RESOURCE.
            convertView = inflateView(itemResourceId, parent);
        }
        TextView textView = findTextView(convertView, itemTextResourceId);
        // A view without a matching TextView is returned unfilled.
        if (textView != null) {
            if (!itemViews.contains(textView)) {
                itemViews.add(textView);
            }
            CharSequence text = getItemText(index);
            // A null text shows as empty instead of leaving the old text of a reused view.
            textView.setText(text == null ? "" : text);
            // Sizes are in sp, e.g. with currentIndex 3, currentTextSize 18 and normalTextSize 14,
            // index 3 gets 18 sp and index 4 gets 14 sp.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    index == currentIndex ? currentTextSize : normalTextSize);
            // Runs last, so subclass styling can override the text and size set above.
            configureTextView(textView, index);
        }
        return convertView;
    }

    /** The view of an empty slot before the first or after the last item; null when none. */
    public View getEmptyItem(View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A given convertView is returned as is; empty slots get no text.
            convertView = inflateView(emptyItemResourceId, parent);
        }
        return convertView;
    }

    /** Styles an item's TextView after its text and size are set; a plain TextView item gets a default look. */
    protected void configureTextView(TextView view, int index) {
        // Only plain TextView items get the default colour, centring and single line; inflated
        // layouts keep their own styling.
        if (itemResourceId == TEXT_VIEW_ITEM_RESOURCE) {
            view.setTextColor(DEFAULT_TEXT_COLOR);
            view.setGravity(Gravity.CENTER);
            view.setLines(1);
        }
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        if (dataSetObservers == null) {
            dataSetObservers = new LinkedList<>();
        }
        dataSetObservers.add(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (dataSetObservers != null) {
            dataSetObservers.remove(observer);
        }
    }

    private View inflateView(int resource, ViewGroup parent) {
        switch (resource) {
            case NO_RESOURCE:
                return null;
            case TEXT_VIEW_ITEM_RESOURCE:
                return new TextView(context);
            default:
                // With attachToRoot false, parent only supplies the layout params and the caller
                // adds the view itself.
                return inflater.inflate(resource, parent, false);
        }
    }

    private static TextView findTextView(View view, int textResource) {
        if (view == null) {
            return null;
        }
        if (textResource == NO_RESOURCE) {
            // With text id 0 the item must itself be a TextView, otherwise no text is set.
            return view instanceof TextView ? (TextView) view : null;
        }
        return view.findViewById(textResource);
    }
}
