/*
 * Lists PhoneCode rows as name plus dial code through R.string.phone_region_code, with clicks
 * passed to the base adapter's listener. scrollToSection jumps to the first row whose section
 * shares the first character of a given index label, which needs setLayoutManager to have been
 * called.
 */
package com.zentafen.m.feature.account;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentafen.m.R;
import com.calneno.common.widget.recyclerview.BaseRecyclerAdapter;

public class PhoneCodeAdapter extends BaseRecyclerAdapter<PhoneCode> {
    private LinearLayoutManager layoutManager;

    public PhoneCodeAdapter(Context context) {
        super(context);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_phone_code, parent, false);
        return new PhoneCodeViewHolder(view, itemClickListener);
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Compares only first characters, so "H" matches the first row whose section starts with "H",
     * and "常用" is matched on "常". Offset 0 puts that row at the top. Without a layout manager,
     * nothing scrolls.
     */
    public void scrollToSection(CharSequence section) {
        if (dataList == null || dataList.isEmpty()) {
            return;
        }
        if (TextUtils.isEmpty(section)) return;
        for (int i = 0, size = dataList.size(); i < size; i++) {
            if (TextUtils.equals(
                    section.subSequence(0, 1),
                    dataList.get(i).getSection().subSequence(0, 1))) {
                if (layoutManager != null) {
                    layoutManager.scrollToPositionWithOffset(i, 0);
                    break;
                }
            }
        }
    }

    private static class PhoneCodeViewHolder extends BaseRecyclerHolder<PhoneCode> {
        TextView tvCode;

        public PhoneCodeViewHolder(View view, OnItemClickListener clickListener) {
            super(view, clickListener);
        }

        @Override
        public void bindData(Context context, int position, PhoneCode data) {
            if (data == null) return;
            tvCode.setText(context.getString(R.string.phone_region_code, data.getCnName(), data.getCode()));
        }

        @Override
        public void initViews() {
            tvCode = (TextView) findView(R.id.tv_phone_code);
        }
    }
}
