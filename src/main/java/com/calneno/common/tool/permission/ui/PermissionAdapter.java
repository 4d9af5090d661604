/*
 * Binds a flat list of PermissionItem rows to one shared row layout and forwards every row click
 * to a single listener. A permission row shows an on or off state; a link row, which has no
 * permission, leaves the state blank. The owning page rebuilds the list with setItems and decides,
 * per item, what a click does.
 */
package com.calneno.common.tool.permission.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calneno.common.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the permission settings page: one per permission with its state, and link rows.
 */
public class PermissionAdapter extends RecyclerView.Adapter<PermissionAdapter.ViewHolder> {

    /** A permission row (permission set) or a link row (url set). */
    public static class PermissionItem {
        /**
         * Null marks a link row; both the adapter and the settings page branch on it.
         */
        public String permission;
        public String name;
        public String description;
        /**
         * Shown only for permission rows.
         */
        public boolean granted;
        /**
         * Opened by the page on a click; the adapter itself never reads it.
         */
        public String url;
    }

    /** Told of clicks on a row. */
    public interface OnItemClickListener {
        void onItemClick(View view, PermissionItem item);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView descView;
        final TextView stateView;

        ViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.common_permission_name);
            descView = itemView.findViewById(R.id.common_permission_desc);
            stateView = itemView.findViewById(R.id.common_permission_state);
        }
    }

    private final List<PermissionItem> items = new ArrayList<>();
    /**
     * May be null, in which case clicks do nothing.
     */
    private final OnItemClickListener listener;

    public PermissionAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the given list and redraws every row, so later changes to the caller's list show only
     * after the next setItems.
     */
    public void setItems(List<PermissionItem> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.common_item_permission_setting, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PermissionItem item = items.get(position);
        holder.nameView.setText(item.name);
        holder.descView.setText(item.description);
        if (item.permission != null) {
            holder.stateView.setText(item.granted ? R.string.common_permission_state_on : R.string.common_permission_state_off);
        } else {
            // Cleared explicitly because a recycled holder may still show the state of an earlier
            // permission row.
            holder.stateView.setText("");
        }
        // Set on every bind, so a recycled row reports the item it now shows rather than an
        // earlier one.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(v, item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
