/*
 * Gives RecyclerView item holders a typed view lookup and the item's Context, and leaves view
 * setup and binding to subclasses through initViews and onBind.
 */
package com.calneno.common.widget.recyclerview;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A holder for items of type T in a {@link TalentSupportAdapter}. The class names its layout with
 * {@link HolderLayout} and has a constructor taking the item view. {@link #initViews()} runs once
 * after creation, {@link #onBind()} each time an item ({@link #data}) is bound.
 */
public abstract class TalentSupportHolder<T> extends RecyclerView.ViewHolder {

    /** The item bound last. */
    public T data;

    public TalentSupportHolder(@NonNull View itemView) {
        super(itemView);
    }

    /** Looks up the views; runs once, before any item is bound. */
    public abstract void initViews();

    /** Shows {@link #data}. */
    public abstract void onBind();

    /** The item view left the list and will be reused. */
    public void onRecycled() {
    }

    /**
     * The cast is unchecked because V is inferred from the assignment target, so a wrong view type
     * fails with ClassCastException where the result is used, and an id not found in the item view
     * yields null.
     */
    @SuppressWarnings("unchecked")
    public <V extends View> V findView(int id) {
        return (V) itemView.findViewById(id);
    }

    /**
     * Taken from the item view, so it is the Context that view was created with.
     */
    public Context getContext() {
        return itemView.getContext();
    }
}
