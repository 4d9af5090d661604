/*
 * Shows the mine tab as a pull-to-refresh list of header, section and exit rows fed by
 * MineLoginViewModel. onActivityCreated registers with EventBus, sets up the refresh layout and
 * RecyclerView with three holder types, then observes the view model's result LiveData and asks
 * for the first load. Each result stops the spinner, then either reports a load state or replaces
 * the adapter data. The loading view, error page and list are then toggled by whether the adapter
 * is empty, and the loading and error views come from ViewStubs inflated only when first shown.
 * Data reloads on resume while visible, when unhidden, on pull, on error retry and on login or
 * logout bus events.
 */
package com.zentafen.m.feature.mine;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentafen.m.R;
import com.zentafen.m.feature.home.SubHomeNativeFragment;
import com.zentafen.m.feature.mine.holder.MineLoginExitItemHolder;
import com.zentafen.m.feature.mine.holder.MineLoginHeaderHolder;
import com.zentafen.m.feature.mine.holder.MineLoginSectionItemHolder;
import com.zentafen.m.feature.mine.model.MineLoginViewModel;
import com.zentafen.m.network.NetErrorPage;
import com.calneno.common.framework.livevw.ActionEvent;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.ToastUtil;
import com.calneno.common.view.XSwipeRefreshLayout;
import com.calneno.common.widget.recyclerview.TalentSupportAdapter;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MineFragment extends SubHomeNativeFragment {
    private RecyclerView recyclerView;
    private XSwipeRefreshLayout refreshLayout;
    private NetErrorPage errorPage;
    private View loadingView;
    private TalentSupportAdapter adapter;

    private MineLoginViewModel viewModel;
    /**
     * Held in a field so the very same observer instance can be removed in onDestroy.
     */
    private final Observer<ActionEvent<List>> loginObserver = this::onLoginResult;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mine;
    }

    @Override
    public boolean isPageVisible() {
        // Visible only when both this class's pageVisible flag and the superclass check agree.
        return pageVisible && super.isPageVisible();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Paired with unregister in onDestroy; without it onMainEvent would never be called.
        EventBus.getDefault().register(this);

        refreshLayout = (XSwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(AppContextHolder.getContext(), R.color.colorAccent));
        refreshLayout.setOnRefreshListener(this::refreshData);

        recyclerView = (RecyclerView) findViewById(R.id.rv_mine_login);

        // 当调用adapter的notifyItem方法时，避免recycleview刷新出现闪屏情况
        recyclerView.setItemAnimator(null);
        recyclerView.setNestedScrollingEnabled(false);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
        ((LinearLayoutManager) layoutManager).setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new TalentSupportAdapter();
        adapter.register(MineLoginHeaderHolder.class); // 我的 - 顶部卡片
        adapter.register(MineLoginSectionItemHolder.class); // 我的 - Item
        adapter.register(MineLoginExitItemHolder.class); // 我的 - 退出登录
        recyclerView.setAdapter(adapter);

        observeLoginData();
    }

    private void observeLoginData() {
        viewModel = ViewModelProviders.of(activity).get(MineLoginViewModel.class);
        // Observed with the activity as lifecycle owner, so the observer can outlive this
        // fragment; that is why onDestroy removes it explicitly.
        viewModel.getResultLiveData().observe(activity, loginObserver);
        // The first load calls loadMineData, while later refreshes call loadMineSummary and
        // loadBadges instead.
        viewModel.loadMineData();
    }

    private void onLoginResult(ActionEvent<List> result) {
        // The spinner is stopped before any check, so it never stays on even for ignored or null
        // results.
        hideRefreshing();
        if (result == null || recyclerView == null ||
                recyclerView.getAdapter() == null) {
            return;
        }
        // Only types 1 and 2 are handled; any other type does nothing beyond stopping the spinner.
        switch (result.type) {
            case 1: {
                handleLoadState(result);
                break;
            }
            case 2: {
                ((TalentSupportAdapter) recyclerView.getAdapter()).setData(result.data);
                showLoadingIfEmpty();
                break;
            }
        }
    }

    private void hideRefreshing() {
        if (refreshLayout == null) {
            return;
        }
        refreshLayout.setRefreshing(false);
    }

    private void onErrorRetry(View view) {
        refreshData();
    }

    public static MineFragment newInstance() {
        return new MineFragment();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    private void handleLoadState(ActionEvent<List> result) {
        if (result == null) {
            return;
        }
        // Only status 1 acts: the error page shows if the list is empty, otherwise content stays,
        // and a long toast appears either way.
        if (result.status == 1) {
            showErrorIfEmpty();
            showLoadErrorTips();
        }
    }

    private void refreshData() {
        // Null until observeLoginData has run, so refreshes triggered before onActivityCreated are
        // ignored.
        if (viewModel == null) {
            return;
        }
        viewModel.loadMineSummary();
        viewModel.loadBadges();
    }

    private void showLoadErrorTips() {
        ToastUtil.show(R.string.mine_login_load_data_error_tips, Toast.LENGTH_LONG);
    }

    private void showErrorIfEmpty() {
        if (adapter == null) {
            return;
        }
        // With zero items, loading is hidden and the error page shown, which also hides the
        // refresh layout.
        if (adapter.getItemCount() <= 0) {
            setLoadingVisible(false);
            setErrorPageVisible(true);
        } else {
            showContent();
        }
    }

    private void showLoadingIfEmpty() {
        if (adapter == null) {
            return;
        }
        if (adapter.getItemCount() <= 0) {
            setLoadingVisible(true);
            setErrorPageVisible(false);
        } else {
            showContent();
        }
    }

    private void showContent() {
        setLoadingVisible(false);
        setErrorPageVisible(false);
        // Needed because setErrorPageVisible(false) returns early when the error page was never
        // inflated and so would not restore the refresh layout.
        refreshLayout.setVisibility(View.VISIBLE);
    }

    private void setErrorPageVisible(boolean isVisible) {
        // A ViewStub inflates only once, so inflation happens on first show; hiding a
        // never-inflated page is a no-op.
        if (errorPage == null) {
            if (!isVisible) {
                return;
            }
            ViewStub viewStub = (ViewStub) findViewById(R.id.netErrorLayout);
            errorPage = (NetErrorPage) viewStub.inflate();
            errorPage.setOnErrorPageListener(this::onErrorRetry);
        }
        errorPage.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        // The refresh layout always takes the opposite visibility of the error page.
        refreshLayout.setVisibility(isVisible ? View.GONE : View.VISIBLE);
    }

    private void setLoadingVisible(boolean isVisible) {
        // Same lazy rule as the error page: the stub is inflated only when loading must first be
        // shown.
        if (loadingView == null) {
            if (!isVisible) {
                return;
            }
            ViewStub viewStub = (ViewStub) findViewById(R.id.loadingLayout);
            loadingView = viewStub.inflate();
        }
        loadingView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes on resume only when the page counts as visible.
        if (isPageVisible()) {
            refreshData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        if (viewModel != null) {
            // Detaches the activity-owned observer so no results reach this destroyed fragment.
            viewModel.getResultLiveData().removeObserver(loginObserver);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads each time the fragment is shown again after being hidden.
        if (!hidden) {
            refreshData();
        }
    }

    /**
     * Delivered on the main thread for any posted String; only the "login" and "logout" tags act.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainEvent(String tag) {
        if (TextUtils.equals("login", tag) ||
                TextUtils.equals("logout", tag)) {
            // The loading view is shown first and hidden again by showContent or showErrorIfEmpty
            // once a result arrives.
            setLoadingVisible(true);
            refreshData();
        }
    }

}
