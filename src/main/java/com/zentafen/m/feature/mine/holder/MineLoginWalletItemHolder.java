/*
 * Renders one cell of the header's wallet grid, with an icon and a title, plus a text badge when
 * the shared badge list marks this cell's badgeId with type "text" and non-empty text. The badge
 * list lives in a MineLoginViewModel scoped to the hosting activity and shared with the section
 * rows. Each holder registers at most one observer on first bind, and every bind also pushes the
 * current value by hand. The observer is removed in onRecycled. Tapping the cell opens its link
 * and hides the badge locally.
 */
package com.zentafen.m.feature.mine.holder;

import android.text.TextUtils;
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
import com.zentafen.m.feature.mine.model.WalletItem;
import com.zentafen.app.util.UrlRouter;
import com.calneno.common.widget.recyclerview.HolderLayout;
import com.calneno.common.widget.recyclerview.TalentSupportHolder;

import com.calneno.common.util.ContextUtils;

// 钱包
@HolderLayout(R.layout.fragment_mine_login_wallet_item) // fragment_mine_login_wallet_item
public class MineLoginWalletItemHolder extends TalentSupportHolder<WalletItem> {

    private ImageView walletIconIv;
    private TextView titleTv;

    private RequestOptions requestOptions;

    private MineLoginViewModel viewModel;
    private Observer<BadgeList> badgeObserver;
    private TextView redDotView;


    public MineLoginWalletItemHolder(View itemView) {
        super(itemView);
    }


    // 观察badge
    private void observeBadge() {

        // An observer that already exists is reused; onBind re-applies the current value itself,
        // so returning here is enough.
        if (badgeObserver != null)
            return;

        FragmentActivity activity = ContextUtils.getActivity(itemView.getContext());
        if (activity != null) {
            viewModel = ViewModelProviders.of(activity).get(MineLoginViewModel.class);
        }

        // 监听事件
        badgeObserver = new Observer<BadgeList>() {
            @Override
            public void onChanged(@Nullable BadgeList badgeList) {
                if (badgeList == null || badgeList.list == null || badgeList.list.isEmpty()) {
                    return;
                }
                for (int i = 0; i < badgeList.list.size(); i++) {
                    if (badgeList.list.get(i) != null && badgeList.list.get(i).badgeId != null) {
                        if (badgeList.list.get(i).badgeId.equals(data.badgeId)) {
                            // The badge appears only for type "text" with non-empty text, and its
                            // text is written into the badge view. Any other type, or empty text,
                            // hides it.
                            if (badgeList.list.get(i).badge != null && "text".equals((badgeList.list.get(i).badge.type))
                                    && !TextUtils.isEmpty(badgeList.list.get(i).badge.text)) {
                                redDotView.setVisibility(View.VISIBLE);
                                redDotView.setText(badgeList.list.get(i).badge.text);
                            } else {
                                redDotView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        };

        viewModel.getBadgeLiveData().observe(activity, badgeObserver);

    }


    @Override
    public void initViews() {
        walletIconIv = findView(R.id.ivWallet);
        titleTv = findView(R.id.tvTitle);
        redDotView = findView(R.id.redDotTv);

        itemView.setOnClickListener(this::onItemClick);
        requestOptions = new RequestOptions();
    }

    // unRegister
    @Override
    public void onRecycled() {
        // Clearing the observer after removing it lets the next bind register a fresh one on the
        // same shared LiveData.
        if (viewModel != null && badgeObserver != null) {
            viewModel.getBadgeLiveData().removeObserver(badgeObserver);
            badgeObserver = null;
        }
    }

    @Override
    public void onBind() {

        if (data == null)
            return;

        // The badge is reset first so one left over from the previously bound cell doesn't carry
        // over when the list has no entry for this badgeId.
        redDotView.setVisibility(View.GONE);
        observeBadge();
        if (viewModel != null) {
            // Calling the observer directly applies the badge state at once on every bind,
            // including re-binds where observeBadge returned early.
            badgeObserver.onChanged(viewModel.getBadgeLiveData().getValue());
        }

        Glide.with(itemView.getContext())
                .load(data.icon)
                .apply(requestOptions.placeholder(R.drawable.mine_login_item_img_default).error(R.drawable.mine_login_item_img_default))
                .into(walletIconIv);

        titleTv.setText(data.title);

    }


    private void onItemClick(View view) {
        if (data != null) {
            // The badge is hidden only in this view; the shared badge list is not updated, so a
            // later emission can show it again.
            UrlRouter.openUrl(itemView.getContext(), data.link);
            redDotView.setVisibility(View.GONE);
        }
    }
}
