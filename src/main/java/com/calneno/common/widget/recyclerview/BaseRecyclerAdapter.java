/*
 * Keeps a list of items of one type and binds each to a holder that the subclass creates. On
 * binding, the adapter hands the holder its position and item, and the holder remembers the item.
 * A click on the holder's view then reports the current adapter position and that item to the
 * listener passed in when the holder was created.
 */
package com.calneno.common.widget.recyclerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over items of one type. Subclasses create their {@link BaseRecyclerHolder}s;
 * binding and item clicks are done here.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Told of a click on an item view: its position, and the item as the first extra. */
    public interface OnItemClickListener {
        void onItemClick(View v, int index, Object... args);
    }

    /**
     * Holder of one item view. {@link #initViews()} runs when it is created; clicks on the item
     * view go to the listener given.
     */
    public abstract static class BaseRecyclerHolder<T> extends RecyclerView.ViewHolder {

        /**
         * Item of the last bind; a click reports this one and does not look the item up in the
         * adapter again.
         */
        private T data;

        public BaseRecyclerHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            // initViews runs inside the constructor, so the item view's child views can be looked
            // up before any bind.
            initViews();
            if (listener != null) {
                itemView.setOnClickListener(v -> {
                    int position = getAdapterPosition();
                    // NO_POSITION occurs while the holder is being removed or just after the data
                    // changed; such clicks are dropped.
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onItemClick(v, position, data);
                    }
                });
            }
        }

        /** Inflates the layout into the parent's context (not attached). */
        public BaseRecyclerHolder(int layoutId, ViewGroup parent, OnItemClickListener listener) {
            this(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false), listener);
        }

        /** Looks up the views. */
        public abstract void initViews();

        /** Shows the item at the position. */
        public abstract void bindData(Context context, int position, T data);

        @SuppressWarnings("unchecked")
        public <V extends View> V findView(int id) {
            // The cast is unchecked: asking for the wrong view type throws ClassCastException
            // where the result is assigned.
            return (V) itemView.findViewById(id);
        }

        void bind(Context context, int position, T item) {
            // Stored before bindData, so the click handler and bindData see the same item.
            data = item;
            bindData(context, position, item);
        }
    }

    protected final Context context;
    protected final LayoutInflater inflater;
    protected final List<T> dataList = new ArrayList<>();
    protected OnItemClickListener itemClickListener;

    public BaseRecyclerAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /** Shows the items, replacing those shown before. */
    public void setData(List<T> data) {
        // Copies the items, so later changes to the caller's list are not shown until setData is
        // called again; null clears the list.
        dataList.clear();
        if (data != null) {
            dataList.addAll(data);
        }
        notifyDataSetChanged();
    }

    /** Applies to holders created from now on; set it before the list is shown. */
    public void setOnItemClickListener(OnItemClickListener listener) {
        // Holders take the listener in their constructor, so holders already created keep the old
        // one.
        this.itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Holders of other types are left unbound.
        if (holder instanceof BaseRecyclerHolder) {
            ((BaseRecyclerHolder<T>) holder).bind(context, position, dataList.get(position));
        }
    }
}
