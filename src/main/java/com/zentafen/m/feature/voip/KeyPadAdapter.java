/*
 * Adapts a list of key labels into round keys. Each holder inflates item_voip_key and sets the
 * label text, and clicks go to the item click listener held by BaseRecyclerAdapter.
 */
package com.zentafen.m.feature.voip;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zentafen.m.R;
import com.calneno.common.widget.recyclerview.BaseRecyclerAdapter;

/**
 * The in-call keypad: one round key per item, labelled with its digit or sign.
 */
public class KeyPadAdapter extends BaseRecyclerAdapter<String> {

    public KeyPadAdapter(Context context) {
        super(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The adapter's current itemClickListener is passed to each new holder at creation, so it
        // should be set before the first holders are created.
        return new KeyHolder(parent, itemClickListener);
    }

    private static class KeyHolder extends BaseRecyclerHolder<String> {
        private TextView keyView;

        KeyHolder(ViewGroup parent, OnItemClickListener listener) {
            super(R.layout.item_voip_key, parent, listener);
        }

        @Override
        public void initViews() {
            // key_tv is looked up once per holder and reused on every bind.
            keyView = findView(R.id.key_tv);
        }

        @Override
        public void bindData(Context context, int position, String key) {
            keyView.setText(key);
        }
    }
}
