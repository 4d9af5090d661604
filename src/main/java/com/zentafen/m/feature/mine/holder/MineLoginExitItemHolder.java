/*
 * Binds the static logout row. Binding does nothing, and a tap anywhere on the item finds the
 * hosting activity from the view's context and hands it to Account.logout.
 */
package com.zentafen.m.feature.mine.holder;

import android.view.View;

import com.zentafen.m.R;
import com.zentafen.m.model.Account;
import com.calneno.common.util.ContextUtils;
import com.calneno.common.widget.recyclerview.HolderLayout;
import com.calneno.common.widget.recyclerview.TalentSupportHolder;

/**
 * 个人中心 - 列表  退出登录
 */
@HolderLayout(R.layout.fragment_mine_login_exit_item)
public class MineLoginExitItemHolder extends TalentSupportHolder<MineLoginExitData> {

    public MineLoginExitItemHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void initViews() {
        itemView.setOnClickListener(this::onLogoutClick);
    }

    @Override
    public void onBind() {

    }

    private void onLogoutClick(View v) {
        Account.logout(ContextUtils.getActivity(itemView.getContext()));
    }
}
