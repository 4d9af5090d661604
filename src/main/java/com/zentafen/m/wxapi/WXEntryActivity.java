/*
 * The IWXAPI is built in onCreate, and every arriving intent, first or new, is passed to
 * handleIntent with this activity as handler. The SDK then calls onReq or onResp, and both finish
 * the activity. An intent the SDK cannot handle finishes it at once, so it never stays open.
 */
package com.zentafen.m.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * The screen WeChat answers into (package + ".wxapi.WXEntryActivity", as the WeChat SDK
 * requires): the SDK reads WeChat's intent, and each response (a mini program's, such as the
 * phone-verify one WechatLoginViewModel waits for) is posted on EventBus. It shows nothing.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app id UrlRouter.launchMiniProgram sends its requests with.
        api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID", false);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current when the open activity is reused for a later intent.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Posted before finish so the response is still delivered as this screen closes.
        EventBus.getDefault().post(resp);
        finish();
    }
}
