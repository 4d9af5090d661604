/*
 * Shows one category as a title above a nested three-column grid of ActionHolder tiles. The grid's
 * layout manager, spacing decoration and adapter are created on the first bind and kept when the
 * holder is recycled. Every later bind only swaps in the category's actions as the adapter data.
 */
package com.zentafen.m.feature.orderphoto.v2;

import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import model.CategoryItem;

import com.zentafen.m.R;
import com.calneno.common.util.DensityUtils;
import com.calneno.common.widget.recyclerview.HolderLayout;
import com.calneno.common.widget.recyclerview.TalentSupportAdapter;
import com.calneno.common.widget.recyclerview.TalentSupportHolder;

@HolderLayout(R.layout.item_order_photo_main_category)
public class CategoryHolder extends TalentSupportHolder<CategoryItem> {

    private RecyclerView recyclerView;
    private TalentSupportAdapter adapter;
    private TextView titleView;

    private final int spanCount = 3;
    private final int itemSpacing = DensityUtils.dp2px(7.5f);

    public CategoryHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void initViews() {
        titleView = (TextView) findView(R.id.titleTv);
        recyclerView = (RecyclerView) findView(R.id.categoryRv);
        recyclerView.setFocusableInTouchMode(false);
    }

    @Override
    public void onBind() {
        titleView.setText(data.categoryName);
        // The null check on adapter makes this setup run once per holder. ItemDecorations add up,
        // so adding one on every rebind would stack the spacing again each time.
        if (adapter == null) {
            RecyclerView.LayoutManager layoutManager = new GridLayoutManager(recyclerView.getContext(), spanCount);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    int adapterPosition = parent.getChildAdapterPosition(view);
                    // Children whose adapter position is negative, for example while being
                    // removed, get no offset. Every other tile gets itemSpacing on all four sides,
                    // so two neighbouring tiles sit 2 × 7.5dp = 15dp apart, while the grid's outer
                    // edges get 7.5dp.
                    if (adapterPosition >= 0) {
                        outRect.set(itemSpacing, itemSpacing, itemSpacing, itemSpacing);
                    }
                }
            });
            adapter = new TalentSupportAdapter();
            adapter.register(ActionHolder.class);
            recyclerView.setAdapter(adapter);
        }
        adapter.setData(data.actions);
    }
}
