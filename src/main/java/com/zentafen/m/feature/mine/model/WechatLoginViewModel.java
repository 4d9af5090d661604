/*
 * Drives third-party login for a login screen. startWechatLogin checks the network and asks the
 * server for the caller's IP region. A foreign region opens a phone-verify mini program; any other
 * result starts WeChat authorization through the share API. Both paths end in a server login
 * request whose callback saves the account and finishes login activities, or handles bind-phone
 * and agreement responses. The owner, set on each resume, is the screen for all dialogs and
 * toasts, and isViewDead guards callbacks against a missing or destroyed owner. authPending marks
 * an authorization in progress so the resume timer or the mini-program reply can end it.
 */
package com.zentafen.m.feature.mine.model;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.zentafen.m.R;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.common.base.BaseAppActivity;
import com.zentafen.m.feature.account.BaseLoginActivity;
import com.zentafen.m.feature.account.BindPhoneActivity;
import com.zentafen.m.feature.launch.AgreementDialog;
import com.zentafen.m.model.Account;
import com.zentafen.m.network.api.ServerApi;
import com.zentafen.m.network.xapi.response.Response;
import com.zentafen.m.network.xapi.response.ResponseCallback;
import com.zentafen.app.util.AccountSaver;
import com.zentafen.app.util.UrlRouter;
import com.calneno.common.framework.livevw.LifeViewModel;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.ToastUtil;

import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**微信登录或手机号快速登录*/
public class WechatLoginViewModel extends LifeViewModel implements AgreementDialog.AgreementListener {
    /**
     * Sent with every login request, passed to the bind-phone screen, and compared with the
     * referer after login.
     */
    public String redirectUrl;
    /**
     * Stored by startWechatLogin and later passed to Account.login and BindPhoneActivity.
     */
    private String channel;

    /**
     * Set when the region check or WeChat auth starts; cleared by the mini-program reply, auth
     * completion, error or cancellation.
     */
    boolean authPending;
    /**
     * Assigned only in onResume, so every UI action is skipped until the owner has resumed at
     * least once.
     */
    LifecycleOwner owner;
    /**
     * Created lazily once and reused for every later authorizeWechat call.
     */
    UMAuthListener authListener;

    /**
     * Kept after WeChat auth so onAgree can resend the same OpenID login.
     */
    private ArrayMap<String, String> authParams;

    /**
     * Code of the last mini program login, so onAgree can resend that login instead.
     */
    private String miniJsCode;

    /**
     * Kept in a field so the agreement dialog created for the 60001 response stays reachable.
     */
    private AgreementDialog dialog;

    public WechatLoginViewModel() {
        // The mini-program reply arrives as an EventBus event, so registration must last until
        // onCleared unregisters.
        EventBus.getDefault().register(this);
    }


    /**
     * Recording the code before sending lets onAgree resend this request; null params mean a 40000
     * reply cannot open bind phone.
     */
    void loginWithWxMiniCode(String jsCode) {
        miniJsCode = jsCode;
        ServerApi.getInstance().loginByUserString(jsCode,redirectUrl, createLoginCallback(null));
    }

    /**
     * Clearing miniJsCode makes onAgree resend this OpenID login rather than an earlier
     * mini-program one.
     */
    void loginWithAuthParams(ArrayMap<String, String> params) {
        miniJsCode = null;
        ServerApi.getInstance().loginByOpenId(params,redirectUrl, createLoginCallback(params));
    }


    /**
     * params is null for mini-program logins and the WeChat auth map otherwise; it only matters
     * when the response asks to bind a phone.
     */
    private ResponseCallback<Response<JsonElement>> createLoginCallback(ArrayMap<String, String> params) {
        return new ResponseCallback<Response<JsonElement>>() {
            // Captured in onBefore so AccountSaver can save the account against the URL that
            // produced it.
            private HttpUrl requestUrl;

            @Override
            public void onFinish(int statusCode) {
                if (isViewDead()) return;
                if (owner instanceof BaseAppActivity) {
                    ((BaseAppActivity) owner).hideProgressDialog();
                }
            }

            @Override
            public void onBefore(Request request, int mark) {
                if (isViewDead()) return;
                if (owner instanceof BaseAppActivity) {
                    ((BaseAppActivity) owner).showProgressDialog(((BaseAppActivity) owner).getString(R.string.wechat_auth_ing));
                }
                this.requestUrl = request.url();
            }

            @Override
            public void onSuccess(Response<JsonElement> response) {
                if (isViewDead()) return;
                // Code 40000 leads to the bind-phone screen after showing the server message.
                if (response.getCode() == 40000) {
                    ToastUtil.show(response.getMessage());
                    bindPhone(params);
                    return;
                }
                if (response.getCode() == 60001) {//需要同意协议授权手机号登录
                    // If the owner is not a BaseAppActivity, no dialog opens and the response
                    // falls through to the error check below, since its code is not 0.
                    if (owner instanceof BaseAppActivity) {
                        dialog = new AgreementDialog((BaseAppActivity) owner, false);
                        dialog.show();
                        dialog.setListener(WechatLoginViewModel.this);
                        return;
                    }
                }
                JsonElement json = response.getData();
                // Anything but code 0 with non-null data is shown as an error toast through this
                // callback's own onError.
                if (response.getCode() != 0 || json == null || json.isJsonNull()) {
                    onError(response.getMessage(), null);
                    return;
                }
                // A parse or save exception shows the generic login_failed text instead of the
                // server message.
                try {
                    Gson gson = new Gson();
                    Account account = gson.fromJson(json, Account.class);
                    AccountSaver.save(requestUrl, account);
                    onLoginSuccess(account);
                } catch (Exception e) {
                    onError(AppContextHolder.getContext().getString(R.string.login_failed), null);
                }
            }

            @Override
            public void onError(String message, Throwable throwable) {
                if (isViewDead()) return;
                ToastUtil.show(message);
            }
        };
    }

    /**
     * Serializes the auth params to JSON and hands them to BindPhoneActivity as extra info.
     */
    private void bindPhone(ArrayMap<String, String> params) {
        if (owner instanceof BaseAppActivity) {
            BaseAppActivity activity = (BaseAppActivity) owner;
            String extraInfo = null;
            if (null != params && !params.isEmpty()) {
                extraInfo = new Gson().toJson(params);
            }
            // Empty when params were null or empty; a 40000 reply after a mini-program login,
            // whose params are null, shows login_failed and opens nothing.
            if (TextUtils.isEmpty(extraInfo)) {
                ToastUtil.show(R.string.login_failed);
            } else {
                activity.startActivity(BindPhoneActivity.newIntent(activity, redirectUrl, extraInfo,channel));
            }
        }
    }

    /**
     * Does nothing unless the owner is a BaseAppActivity: no account is stored and no screen is
     * closed.
     */
    private void onLoginSuccess(Account account) {
        if (owner instanceof BaseAppActivity) {
            BaseAppActivity activity = (BaseAppActivity) owner;
            // 保存用户信息
            Account.login(activity, account,channel);
            String referer = account.getReferer();
            // The referer opens only if it is non-empty, differs from redirectUrl and is not the
            // text "null"; a referer equal to redirectUrl is skipped.
            if (!TextUtils.isEmpty(referer) && !TextUtils.equals(redirectUrl, referer) && !"null".equalsIgnoreCase(referer)) {
                UrlRouter.openUrl(activity, referer);
            }
            // 关闭登录页面
            List<Activity> activities = MainApplication.getInstance().getActivities();
            if (null != activities && !activities.isEmpty()) {
                // Walks from the last entry to the first, finishing every BaseLoginActivity in the
                // application's activity list.
                for (int i = activities.size() - 1; i >= 0; i--) {
                    Activity one = activities.get(i);
                    if (one instanceof BaseLoginActivity) {
                        one.finish();
                    }
                }
            }
        }
    }

    @Override
    public void onAgree() {
        // Resends whichever login ran last: the mini-program code if one was recorded, otherwise
        // the stored WeChat auth params.
        if (miniJsCode != null) {
            loginWithWxMiniCode(miniJsCode);
        } else {
            loginWithAuthParams(authParams);
        }
    }

    @Override
    public void onDecline() {

    }

    @Override
    protected void onCleared() {
        super.onCleared();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Hides the progress dialog while authorization is pending, since another app takes the
     * foreground during auth.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    protected void onPause() {
        if (authPending) {
            if (owner instanceof BaseAppActivity) {
                ((BaseAppActivity) owner).hideProgressDialog();
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onResume(LifecycleOwner owner) {
        this.owner = owner;
        // If auth is still pending 2000 ms after the user returns, the auth is treated as
        // cancelled.
        if (authPending) {
            // 用户可能取消了授权
            new Handler().postDelayed(() -> checkResumedAndCancel(owner), 2000);
        }
    }

    private void checkResumedAndCancel(LifecycleOwner owner) {
        // A mini-program reply or auth callback in those 2000 ms clears authPending, so nothing is
        // cancelled; a screen paused again is also left alone.
        if (authPending && owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            onAuthCancelled();
        }
    }

    /**
     * Shared by the resume timer and the WeChat onCancel callback; it returns early if the view is
     * dead, leaving authPending set.
     */
    private void onAuthCancelled() {
        if (isViewDead()) return;
        authPending = false;
        if (owner instanceof BaseAppActivity) {
            ((BaseAppActivity) owner).hideProgressDialog();
        }
        ToastUtil.show(R.string.wechat_auth_cancel);
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onWXMiniProgramResponse(WXLaunchMiniProgram.Resp resp) {
        // Ignores replies when no auth is pending, for example a second reply after one was
        // handled.
        if (!authPending) return;
        authPending = false;
        // EventBus allows cancellation only from a POSTING-mode subscriber; it stops
        // lower-priority subscribers from receiving this reply.
        EventBus.getDefault().cancelEventDelivery(resp);
        // extMsg from the mini program is used as the login code for loginWithWxMiniCode.
        String extParams = resp.extMsg;
        if (TextUtils.isEmpty(extParams)) {
            ToastUtil.show(R.string.login_failed);
        } else {
            loginWithWxMiniCode(extParams);
        }
    }

    //登录时调用接口
    public void startWechatLogin(String channel) {
        // The network check runs only when the owner is a BaseAppActivity; otherwise the region
        // request is sent without it.
        this.channel = channel;
        if (owner instanceof BaseAppActivity) {
            if (!((BaseAppActivity) owner).checkNetwork()) {
                return;
            }
        }
        ServerApi.getInstance().checkIpArea(new ResponseCallback<RegionInfo>() {
            @Override
            public void onFinish(int statusCode) {
                super.onFinish(statusCode);
            }

            @Override
            public void onBefore(Request request, int mark) {
                super.onBefore(request, mark);
                // authPending is set as the region request starts, so a return to the screen
                // before auth begins can also trigger the cancel timer.
                authPending = true;
                if (owner instanceof BaseAppActivity) {
                    ((BaseAppActivity) owner).showProgressDialog(((BaseAppActivity) owner).getString(R.string.wechat_auth_ing));
                }
            }

            @Override
            public void onSuccess(RegionInfo regionInfo) {
                // A null result or any region other than foreign falls back to WeChat
                // authorization.
                if (regionInfo != null && regionInfo.isForeign()) {
                    openPhoneVerifyMiniProgram();
                } else {
                    authorizeWechat();
                }
            }

            @Override
            public void onError(String s, Throwable throwable) {
                // Cleared before the view check so a dead view does not leave auth pending.
                authPending = false;
                if (isViewDead()) return;
                if (owner instanceof BaseAppActivity) {
                    ((BaseAppActivity) owner).hideProgressDialog();
                }
                ToastUtil.show(R.string.wechat_auth_error);
            }
        });
    }

    // 使用微信登录
    public void authorizeWechat() {
        // The listener reads owner and authPending at callback time, so creating it once is
        // enough.
        if (authListener == null) {
            authListener = new UMAuthListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {
                    if (isViewDead()) return;
                    authPending = true;
                    if (owner instanceof BaseAppActivity) {
                        ((BaseAppActivity) owner).showProgressDialog(((BaseAppActivity) owner).getString(R.string.wechat_auth_ing));
                    }
                }

                @Override
                public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                    if (isViewDead()) return;
                    // An empty map from the auth result shows wechat_auth_error and sends no login
                    // request.
                    authPending = false;
                    if (null == map || map.isEmpty()) {
                        ToastUtil.show(R.string.wechat_auth_error);
                    } else {
                        // Renames share-API keys to the form field names the OpenID login expects;
                        // missing keys are stored as null values.
                        authParams = new ArrayMap<>();
                        authParams.put("access_info_access_token", map.get("accessToken"));
                        authParams.put("access_info_refresh_token", map.get("refreshToken"));
                        authParams.put("access_info_expires_in", map.get("expiration"));
                        authParams.put("access_info_openid", map.get("openid"));
                        authParams.put("access_info_unionid", map.get("uid"));
                        authParams.put("simple_user_info_nickname", map.get("name"));
                        authParams.put("simple_user_info_headimgurl", map.get("iconurl"));
                        loginWithAuthParams(authParams);
                    }
                }

                @Override
                public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                    if (isViewDead()) return;
                    authPending = false;
                    if (owner instanceof BaseAppActivity) {
                        ((BaseAppActivity) owner).hideProgressDialog();
                    }
                    ToastUtil.show(R.string.wechat_auth_error);
                }

                @Override
                public void onCancel(SHARE_MEDIA share_media, int i) {
                    onAuthCancelled();
                }
            };
        }
        // Authorization starts only for a live BaseAppActivity owner; otherwise the call does
        // nothing and authPending stays as it was.
        if (!isViewDead() && owner instanceof BaseAppActivity) {
            MainApplication.getInstance().getShareApi().getPlatformInfo((BaseAppActivity) owner, SHARE_MEDIA.WEIXIN, authListener);
        }
    }

    // 使用手机号快速登录
    public void openPhoneVerifyMiniProgram() {
        // A non-empty return is a message to show, so an empty one means the mini program launched
        // without a message.
        String msg = UrlRouter.launchMiniProgram("YOUR_MINI_PROGRAM_ID", "pages/verify/phone/verifyPhone?channel=zzcApp", 0, null);
        if (!TextUtils.isEmpty(msg)) {
            ToastUtil.show(msg);
        }
    }

    boolean isViewDead() {
        // True before the first resume, when owner is still null, and after the owner is
        // destroyed.
        return owner == null || owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED;
    }
}
