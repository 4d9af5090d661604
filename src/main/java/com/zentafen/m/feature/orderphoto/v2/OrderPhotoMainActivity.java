/*
 * Shows an order's photo home as a list: one header row followed by one row per category.
 * onAfterSetContentView builds the list and its adapter, links the activity-scoped
 * OrderPhotoViewModel and starts a load. Results come back through homeLiveData to showHome, which
 * either fills the adapter or shows the network error view. When the upload screen returns with
 * request code 1010 and RESULT_OK, the data is reloaded.
 */
package com.zentafen.m.feature.orderphoto.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import model.HeaderItem;
import model.OrderHome;

import com.zentafen.m.R;
import com.calneno.common.util.NetworkUtil;
import com.calneno.common.util.JsonUtils;
import com.calneno.common.widget.recyclerview.TalentSupportAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单取还车服务照片上传页
 */
public class OrderPhotoMainActivity extends OrderPhotoBaseActivity {

    private RecyclerView recyclerView;
    private View netErrorView;

    private OrderPhotoViewModel viewModel;
    private TextView titleView;

    private void observeViewModel() {
        viewModel = ViewModelProviders.of(this).get(OrderPhotoViewModel.class);
        // The order id is copied into the shared view model, where loadHome sends it and
        // ActionHolder reads it for uploads. This has to happen before loadData runs.
        viewModel.orderId = orderId;
        viewModel.getHomeLiveData().observe(this, this::showHome);
    }

    private void showHome(OrderHome home) {
        // A null home, which the view model posts when the request fails, and a home with no
        // categories are both handled like a network failure and show the retry view.
        if (home == null || home.categories == null || home.categories.size() < 1) {
            showNetError();
            return;
        }
        // The row list mixes types: index 0 is a HeaderItem and the rest are the CategoryItem
        // rows, shown by the registered HeaderHolder and CategoryHolder.
        List<Object> categories = new ArrayList<>();
        HeaderItem header = new HeaderItem();
        header.title = home.title;
        header.subTitle = home.subTitle;
        header.desc = home.subTitleDesc;
        categories.add(header);
        categories.addAll(home.categories);
        TalentSupportAdapter adapter = (TalentSupportAdapter) recyclerView.getAdapter();
        adapter.setData(categories);

        titleView.setText(home.title);
    }

    public static Intent getIntent(Context context, String orderId) {
        Intent intent = new Intent(context, OrderPhotoMainActivity.class);
        // The extra is added only for a non-empty id, so for a null or empty id the base class
        // leaves orderId null.
        if (!TextUtils.isEmpty(orderId)) {
            intent.putExtra(EXTRA_ORDER_ID, orderId);
        }
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1010 matches the request code ActionHolder uses to start the upload screen. The list
        // reloads only if the upload returned RESULT_OK and the network is up; otherwise the
        // current list stays on screen.
        if (1010 == requestCode && RESULT_OK == resultCode) {
            if (NetworkUtil.isNetworkAvailable()) {
                loadData();
            }
        }
    }

    @Override
    protected void onAfterSetContentView() {
        super.onAfterSetContentView();
        recyclerView = findViewById(R.id.recyclerView);
        TopBarScrollHelper scrollHelper = new TopBarScrollHelper(this, null);
        scrollHelper.applyAlpha(1);
        titleView = (TextView) scrollHelper.findView(R.id.titleTv);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        TalentSupportAdapter adapter = new TalentSupportAdapter();
        adapter.register(HeaderHolder.class);
        adapter.register(CategoryHolder.class);
        recyclerView.setAdapter(adapter);
        // observeViewModel has to run before loadData, because loadData ends in viewModel.loadHome
        // and would otherwise call it on a null field.
        observeViewModel();
        loadData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_photo_main_new);
    }

    private void onRetryClick(View view) {
        loadData();
    }

    private void requestHome() {
        viewModel.loadHome();
    }

    private void loadData() {
        // When offline, no request is sent and the error view is shown instead.
        if (!NetworkUtil.isNetworkAvailable()) {
            showNetError();
            return;
        }
        // netErrorView stays null until the first error inflates it, so on an early load there is
        // nothing to hide.
        if (netErrorView != null) {
            netErrorView.setVisibility(View.GONE);
        }
        requestHome();
    }

    private void loadSampleData() {
        // Builds the header-plus-categories list from an embedded JSON sample instead of a server
        // response. Here the header gets subTitle as its description and no subTitle of its own,
        // unlike in showHome.
        String testStr = "{\"title\":\"旧金山凭证相册\",\"subTitle\":\"拍照记录重要的信息，如产生售后问题，示例公司能够提供充足凭证向车行申诉，最大程度保障您的个人利益。\",\"categorys\":[{\"name\":\"取车\",\"categoryId\":1,\"actions\":[{\"name\":\"验车照片\",\"actionId\":1,\"url\":\"http://img.example/static/42/39/1338dda74fcef82ff4de95f12bc22eba.jpg\"},{\"name\":\"油量和里程\",\"actionId\":2,\"url\":\"http://img.example/static/42/39/1338dda74fcef82ff4de95f12bc22eba.jpg\"},{\"name\":\"还车单据\",\"actionId\":3,\"url\":\"http://img.example/static/42/39/1338dda74fcef82ff4de95f12bc22eba.jpg\"}]},{\"name\":\"还车\",\"categoryId\":2,\"actions\":[{\"name\":\"油量和里程\",\"actionId\":1,\"url\":\"http://img.example/static/42/39/1338dda74fcef82ff4de95f12bc22eba.jpg\"},{\"name\":\"还车照片\",\"actionId\":2,\"url\":\"http://img.example/static/42/39/1338dda74fcef82ff4de95f12bc22eba.jpg\"},{\"name\":\"还车单据\",\"actionId\":3,\"url\":\"http://img.example/static/42/39/1338dda74fcef82ff4de95f12bc22eba.jpg\"}]},{\"name\":\"其他\",\"categoryId\":3,\"actions\":[{\"name\":\"事故照片\",\"actionId\":1,\"url\":\"http://img.example/static/42/39/1338dda74fcef82ff4de95f12bc22eba.jpg\"},{\"name\":\"其他单据\",\"actionId\":2,\"url\":\"http://img.example/static/42/39/1338dda74fcef82ff4de95f12bc22eba.jpg\"}]}]}";
        OrderHome home = JsonUtils.fromJson(testStr, OrderHome.class);
        if (home == null || home.categories == null || home.categories.size() < 1) {
            showNetError();
            return;
        }
        List<Object> categories = new ArrayList<>();
        HeaderItem header = new HeaderItem();
        header.title = home.title;
        header.desc = home.subTitle;
        categories.add(header);

        categories.addAll(home.categories);
        TalentSupportAdapter adapter = (TalentSupportAdapter) recyclerView.getAdapter();
        adapter.setData(categories);
    }

    private void showNetError() {
        // A ViewStub can be inflated only once, so the inflated view is kept and later errors just
        // make it visible again. The retry listener and the top bar helper are attached only on
        // that first inflation.
        if (netErrorView == null) {
            netErrorView = ((ViewStub) findViewById(R.id.netErrorLayout)).inflate();
            findViewById(R.id.tv_retry).setOnClickListener(this::onRetryClick);
            new TopBarScrollHelper(this, netErrorView);
        }
        netErrorView.setVisibility(View.VISIBLE);
    }
}
