/*
 * After the user agrees in the AgreementDialog, repeats the one-tap sign-in with the original
 * token and login URL plus the check token from the 60001 reply. The reply goes to a new callback
 * that reuses the same activity, loading dialog and source.
 */
package com.zentafen.m.feature.account;

import com.zentafen.m.feature.launch.AgreementDialog;
import com.zentafen.m.network.api.ServerApi;

class LoginVerifyCallback implements AgreementDialog.AgreementListener {

    private final LoginTokenCallback tokenCallback;
    private final String checkToken;

    LoginVerifyCallback(LoginTokenCallback tokenCallback, String checkToken) {
        this.tokenCallback = tokenCallback;
        this.checkToken = checkToken;
    }

    @Override
    public void onAgree() {
        ServerApi serverApi = ServerApi.getInstance();
        String phone = tokenCallback.account;
        String wx=tokenCallback.loginUrl;
        serverApi.loginByFlashToken(phone, wx, checkToken, LoginActivity.createLoginCallback(tokenCallback.activity, tokenCallback.loadingDialog, phone, wx, tokenCallback.fromWhere));
    }

    @Override
    public void onDecline() {
        // ignored
    }

}
