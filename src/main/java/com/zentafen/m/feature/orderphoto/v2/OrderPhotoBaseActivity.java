/*
 * Base class for the order photo screens. It reads the optional order id from the launching intent
 * before the content view is set, so subclasses can use orderId in their view setup, and it turns
 * on event bus registration.
 */
package com.zentafen.m.feature.orderphoto.v2;

import android.content.Intent;

import androidx.annotation.Nullable;

import com.zentafen.m.common.base.BaseAppActivity;

/**
 * 上传照片的基类，负责统一处理和订单有关的参数
 */
public abstract class OrderPhotoBaseActivity extends BaseAppActivity {

    /**
     * 订单ID
     */
    protected static final String EXTRA_ORDER_ID = "order_id";

    @Nullable
    protected String orderId;

    @Override
    protected void onBeforSetContentView() {
        super.onBeforSetContentView();
        Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_ORDER_ID)) {
            orderId = intent.getStringExtra(EXTRA_ORDER_ID);
        }
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }
}
