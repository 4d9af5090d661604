/*
 * Handles the reply to a one-tap token sign-in, with the loading dialog spanning the request. Code
 * 60001 asks for agreement and retries through LoginVerifyCallback. Code 60004 and every failure
 * fall back to code sign-in. Code 0 with an account saves it, signs in, opens a differing referer
 * and finishes the activity.
 */
package com.zentafen.m.feature.account;

import android.app.Activity;
import android.text.TextUtils;

import com.zentafen.m.feature.launch.AgreementDialog;
import com.zentafen.m.model.Account;
import com.zentafen.m.network.xapi.response.Response;
import com.zentafen.m.network.xapi.response.ResponseCallback;
import com.zentafen.app.util.AccountSaver;
import com.zentafen.app.util.UrlRouter;
import com.zentafen.m.view.dialog.LoadingDialog;

import okhttp3.HttpUrl;
import okhttp3.Request;

class LoginTokenCallback extends ResponseCallback<Response<Account>> {

    /**
     * Fields other than requestUrl are package-visible, so LoginVerifyCallback can build the retry
     * from them.
     */
    final LoadingDialog loadingDialog;
    final Activity activity;
    final String account;
    final String loginUrl;
    final String fromWhere;
    /**
     * Captured in onBefore and later passed to AccountSaver.save, so it holds a value only once
     * the request has started.
     */
    private HttpUrl requestUrl;

    LoginTokenCallback(LoadingDialog loadingDialog, Activity activity, String account, String loginUrl, String fromWhere) {
        this.loadingDialog = loadingDialog;
        this.activity = activity;
        this.account = account;
        this.loginUrl = loginUrl;
        this.fromWhere = fromWhere;
    }


    @Override
    public void onFinish(int taskID) {
        loadingDialog.dismiss();
    }

    @Override
    public void onBefore(Request request, int taskID) {
        requestUrl = request.url();
        loadingDialog.show();
    }

    @Override
    public void onSuccess(Response<Account> response) {
        int code = response.getCode();
        if (60001 == code) {
            // The check token from this reply is what LoginVerifyCallback sends with the retry.
            String checkToken = response.getData().getCheckToken();
            AgreementDialog agreementDialog = new AgreementDialog(activity, false);
            agreementDialog.show();
            agreementDialog.setListener(new LoginVerifyCallback(this, checkToken));
        } else if (60004 == code) {
            LoginActivity.fallbackToCodeLogin(activity, loginUrl, fromWhere);
        } else {
            Account account1 = response.getData();
            if (response.getCode() == 0 && account1 != null) {
                // save account
                AccountSaver.save(requestUrl, account1);
                Account.login(activity, account1, fromWhere);
                String referer = account1.getReferer();
                // The referer is opened only when it is non-empty, is not the literal "null" in
                // any letter case, and differs from the login URL.
                if (TextUtils.isEmpty(referer) || TextUtils.equals(loginUrl, referer) || "null".equalsIgnoreCase(referer)) {
                } else {
                    UrlRouter.openUrl(activity, referer);
                }
                // The sign-in page closes, as after every other way of signing in.
                activity.finish();
            } else {
                // Code 0 with no data, or any code not handled above, falls back to code sign-in
                // through onError.
                onError(response.getMessage(), null);
            }
        }
    }

    @Override
    public void onError(String message, Throwable t) {
        LoginActivity.fallbackToCodeLogin(activity, loginUrl, fromWhere);
    }

}
