/*
 * Renders the personal-center header row from MineLoginHeaderData: avatar, name and subtitle from
 * the member block, an optional monthly card, a nested grid of wallet entries and a
 * customer-service button. initViews runs once per holder; it wires the clickable views to this
 * holder's onClick and builds the wallet grid with its own adapter. onBind then refills every
 * section from the current data. It sets each view explicitly in both branches because the holder
 * is reused for new data. Clicks either open links from the data through UrlRouter, start login
 * when signed out, or show the hotline list dialog.
 */
package com.zentafen.m.feature.mine.holder;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.zentafen.m.R;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.feature.account.LoginActivity;
import com.zentafen.m.feature.mine.cs.BookCallDialog;
import com.zentafen.m.feature.mine.cs.BusyDialog;
import com.zentafen.m.feature.mine.cs.CallListDialog;
import com.zentafen.m.model.Account;
import com.zentafen.app.util.AppConfig;
import com.zentafen.app.util.UrlRouter;
import com.calneno.common.util.image.ImageLoader;
import com.calneno.common.widget.recyclerview.HolderLayout;
import com.calneno.common.widget.recyclerview.TalentSupportAdapter;
import com.calneno.common.widget.recyclerview.TalentSupportHolder;

import java.util.List;

/**
 * 个人中心 - 头部
 */
@HolderLayout(R.layout.fragment_mine_login_header)
public class MineLoginHeaderHolder extends TalentSupportHolder<MineLoginHeaderData> implements View.OnClickListener {

    private ImageView settingIv;

    private ImageView avatarIv;
    /**
     * Built once in initViews and reused on every bind; crops the avatar to a circle and falls
     * back to the default head image while loading or on error.
     */
    private RequestOptions requestOptions;

    private TextView nameTv;
    private TextView subTitleTv;

    private View monthlyLayout;
    private ImageView monthlyIconIv;
    private TextView monthlyTitleTv;
    private TextView monthlySubTitleTv;
    private TextView monthlyBuyTv;

    private View csBtn;

    private RecyclerView walletRv;


    public MineLoginHeaderHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void initViews() {
        settingIv = findView(R.id.settingIv);
        settingIv.setOnClickListener(this);

        avatarIv = findView(R.id.avatarIv);
        avatarIv.setOnClickListener(this);
        nameTv = findView(R.id.nameTv);
        nameTv.setOnClickListener(this);
        subTitleTv = findView(R.id.subTitleTv);
        subTitleTv.setOnClickListener(this);

        requestOptions = RequestOptions.circleCropTransform()
                .placeholder(R.drawable.mine_login_head_default)
                .error(R.drawable.mine_login_head_default);

        monthlyLayout = findView(R.id.monthlyLayout);
        monthlyLayout.setOnClickListener(this);
        monthlyIconIv = findView(R.id.monthlyIconIv);
        monthlyTitleTv = findView(R.id.monthlyTitleTv);
        monthlySubTitleTv = findView(R.id.monthlySubTitleTv);
        monthlyBuyTv = findView(R.id.monthlyBuyTv);

        walletRv = findView(R.id.walletRv);
        // The wallet grid sits inside the outer list, so nested scrolling is disabled to let the
        // outer list handle all scrolling, and the item animator is dropped so rebinding doesn't
        // animate the cells.
        walletRv.setFocusableInTouchMode(false);
        walletRv.setItemAnimator(null);
        walletRv.setNestedScrollingEnabled(false);

        // A starting span count of 4 only; onBind replaces it with one based on the number of
        // wallet entries.
        GridLayoutManager layoutManager = new GridLayoutManager(itemView.getContext(), 4);
        walletRv.setLayoutManager(layoutManager);

        // The nested adapter knows only the wallet cell holder, so every element of wallet.list is
        // rendered by MineLoginWalletItemHolder.
        TalentSupportAdapter adapter = new TalentSupportAdapter();
        adapter.register(MineLoginWalletItemHolder.class);
        walletRv.setAdapter(adapter);

        csBtn = findView(R.id.csBtn);
        csBtn.setOnClickListener(this);

        AppConfig.applyToView(itemView);
    }

    @Override
    public void onBind() {
        Account account = MainApplication.getInstance().getAccount();

        // With member data, the avatar is loaded from iconUrl and the name and subtitle come from
        // the member fields; without it, all three are reset to defaults so values from an earlier
        // bind don't linger.
        if (data.member != null) {
            ImageLoader
                    .loadContext(getContext(), data.member.iconUrl)
                    .apply(requestOptions)
                    .into(avatarIv);
            if (!TextUtils.isEmpty(data.member.nickName)) {
                nameTv.setText(data.member.nickName);
            } else {
                // An empty nickname shows a login prompt only when signed out; a signed-in user
                // with no nickname gets a blank name.
                if (!account.isLogined()) {
                    nameTv.setText("点击登录");
                } else {
                    nameTv.setText(null);
                }
            }
            if (!TextUtils.isEmpty(data.member.subTitle)) {
                subTitleTv.setVisibility(View.VISIBLE);
                subTitleTv.setText(data.member.subTitle);
            } else {
                subTitleTv.setVisibility(View.GONE);
            }
        } else {
            avatarIv.setImageResource(R.drawable.mine_login_head_default);
            nameTv.setText(null);
            subTitleTv.setVisibility(View.GONE);
        }

        if (data.monthly != null) {
            monthlyLayout.setVisibility(View.VISIBLE);
            ImageLoader
                    .loadContext(getContext(), data.monthly.icon)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            monthlyIconIv.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            monthlyIconIv.setVisibility(View.VISIBLE);
                            return false;
                        }
                    })
                    .into(monthlyIconIv);
            monthlyTitleTv.setText(data.monthly.title);
            // Each monthly text view is hidden when its text is null or empty, so the card shrinks
            // to the parts it actually has.
            monthlyTitleTv.setVisibility(TextUtils.isEmpty(data.monthly.title) ? View.GONE : View.VISIBLE);
            monthlySubTitleTv.setText(data.monthly.sub_title);
            monthlySubTitleTv.setVisibility(TextUtils.isEmpty(data.monthly.sub_title) ? View.GONE : View.VISIBLE);
            monthlyBuyTv.setText(data.monthly.link_title);
            monthlyBuyTv.setVisibility(TextUtils.isEmpty(data.monthly.link_title) ? View.GONE : View.VISIBLE);
        } else {
            monthlyLayout.setVisibility(View.GONE);
        }

        // The grid is updated only when there is at least one wallet entry and the adapter from
        // initViews is present.
        if (data.wallet != null && data.wallet.list != null && !data.wallet.list.isEmpty() && walletRv.getAdapter() != null) {
            RecyclerView.LayoutManager layoutManager = walletRv.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                // The span count equals the entry count clamped to 2..5, so the entries spread
                // across one row. For example, 1 entry gives 2 spans, 3 give 3 and 7 give 5, and
                // with 7 entries the last two wrap to a second row.
                int spanCount = data.wallet.list.size();
                if (spanCount < 2) {
                    spanCount = 2;
                } else if (spanCount > 5) {
                    spanCount = 5;
                }
                gridLayoutManager.setSpanCount(spanCount);
            }

            ((TalentSupportAdapter) walletRv.getAdapter()).setData(data.wallet.list);
        }

        // The button is shown only when hotline info exists and reports lines, which matches the
        // guard in the csBtn click branch.
        csBtn.setVisibility(data.service != null && data.service.hasLines() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settingIv: // 设置页面
                // The settings icon opens the member's profileLink and does nothing when there is
                // no member block.
                if (data.member != null) {
                    UrlRouter.openUrlDefault(itemView.getContext(), data.member.profileLink, false);
                }
                break;
            case R.id.avatarIv:
            case R.id.nameTv:
            case R.id.subTitleTv:
                Account account = MainApplication.getInstance().getAccount();
                // The avatar, name and subtitle share one action: signed in, they open avatarLink;
                // signed out, they start the login screen.
                if (account.isLogined()) {
                    if (data.member != null) {
                        UrlRouter.openUrl(getContext(), data.member.avatarLink);
                    }
                } else {
                    LoginActivity.start2(getContext(), null, false, false, "");
                }
                break;
            case R.id.monthlyLayout:
                // This branch reads data.monthly without a null check. It relies on onBind hiding
                // monthlyLayout whenever monthly is null, so the click cannot happen.
                UrlRouter.openUrl(getContext(), data.monthly.link);
                break;
            case R.id.csBtn: // 客服
                if (data.service != null) {
                    // The hotline dialog opens only with at least one line. If
                    // CallListDialog.updateItems returns false, a new list dialog is created, but
                    // only when no BookCallDialog or BusyDialog instance is currently present.
                    List items = data.service.getAllLines();
                    if (items.isEmpty()) {
                        return;
                    }
                    if (!CallListDialog.updateItems(items)) {
                        if (BookCallDialog.getInstance() == null) {
                            if (BusyDialog.getInstance() == null) {
                                CallListDialog dialog = CallListDialog.create(v.getContext());
                                dialog.setItems(items);
                                dialog.show();
                            }
                        }
                    }
                }
                break;
        }
    }
}
