/*
 * Renders one list row, with a title, text beside the arrow and an icon, and shows a red dot when
 * the shared badge list flags this row's badgeId with type "dot". Badge data comes from a
 * MineLoginViewModel scoped to the hosting activity, so every row observes the same LiveData. Each
 * holder keeps at most one observer. It registers the observer on the first bind, pushes the
 * current value again on later binds, and removes it in onRecycled. Tapping the row opens its link
 * and hides the dot locally.
 */
package com.zentafen.m.feature.mine.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zentafen.m.R;
import com.zentafen.m.feature.mine.model.BadgeList;
import com.zentafen.m.feature.mine.model.MineLoginViewModel;
import com.zentafen.m.feature.mine.model.SectionItem;
import com.zentafen.app.util.UrlRouter;
import com.calneno.common.widget.recyclerview.HolderLayout;
import com.calneno.common.widget.recyclerview.TalentSupportHolder;

import com.calneno.common.util.ContextUtils;

@HolderLayout(R.layout.fragment_mine_login_section_item)
public class MineLoginSectionItemHolder extends TalentSupportHolder<SectionItem> {

    private TextView titleTv;
    private ImageView rightIconIv;

    private TextView subTitleTv; // 副标题
    private RequestOptions requestOptions;

    private MineLoginViewModel viewModel;
    /**
     * Null whenever no observer is registered; observeBadge uses that to decide between
     * registering a new one and re-dispatching the current value.
     */
    private Observer<BadgeList> badgeObserver;
    private TextView redDotView;

    public MineLoginSectionItemHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void initViews() {
        rightIconIv = findView(R.id.ivRight);
        titleTv = findView(R.id.tvTitle);
        redDotView = findView(R.id.redDot);
        subTitleTv = findView(R.id.subTitle);

        itemView.setOnClickListener(this::onItemClick);
        requestOptions = new RequestOptions();
    }

    @Override
    public void onRecycled() {
        // Removing the observer and clearing the field makes the next bind register a fresh one,
        // so a recycled holder doesn't keep receiving badge updates.
        if (viewModel != null && badgeObserver != null) {
            viewModel.getBadgeLiveData().removeObserver(badgeObserver);
            badgeObserver = null;
        }
    }

    @Override
    public void onBind() {
        if (data == null)
            return;

        // The dot is cleared before observing because the holder may have shown a dot for the item
        // it displayed before.
        redDotView.setVisibility(View.GONE);
        observeBadge();

        titleTv.setText(data.title);
        subTitleTv.setText(data.arrowLeftText);

        Glide.with(itemView.getContext())
                .load(data.icon)
                .apply(requestOptions.placeholder(R.drawable.mine_login_item_img_default).error(R.drawable.mine_login_item_img_default))
                .into(rightIconIv);

    }


    private void observeBadge() {

        // On a re-bind the existing observer is re-run with the LiveData's current value, so the
        // dot reflects the newly bound item without waiting for a change.
        if (badgeObserver != null) {
            if (viewModel != null) {
                badgeObserver.onChanged(viewModel.getBadgeLiveData().getValue());
            }
            return;
        }

        FragmentActivity activity = ContextUtils.getActivity(itemView.getContext());
        if (activity != null) {
            // The view model is obtained from the activity rather than a fragment, so every row
            // and the wallet cells share one badge list.
            viewModel = ViewModelProviders.of(activity).get(MineLoginViewModel.class);
        }

        // 监听事件
        badgeObserver = new Observer<BadgeList>() {
            @Override
            public void onChanged(@Nullable BadgeList badgeList) {
                // A null or empty badge list leaves the dot as it is, which after onBind means
                // hidden.
                if (badgeList == null || badgeList.list == null || badgeList.list.isEmpty()) {
                    return;
                }
                for (int i = 0; i < badgeList.list.size(); i++) {
                    if (badgeList.list.get(i) != null && badgeList.list.get(i).badgeId != null) {
                        // The observer reads the holder's current data at callback time, so it
                        // always matches against whatever item is bound now. When several entries
                        // share the badgeId, the last one decides.
                        if (badgeList.list.get(i).badgeId.equals(data.badgeId)) {
                            if (badgeList.list.get(i).badge != null && "dot".equals(badgeList.list.get(i).badge.type)) {
                                redDotView.setVisibility(View.VISIBLE);
                            } else {
                                redDotView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        };

        // Observing with the activity as lifecycle owner means LiveData delivers its latest value
        // once the activity is active, which sets the dot on the first bind.
        viewModel.getBadgeLiveData().observe(activity, badgeObserver);

    }


    private void onItemClick(View v) {
        if (data != null) {
            UrlRouter.openUrl(itemView.getContext(), data.link);
            // The dot is hidden only in this view; the shared badge list is left unchanged, so a
            // later badge update can show the dot again.
            redDotView.setVisibility(View.GONE);
        }
    }

}
