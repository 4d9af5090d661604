/*
 * Stand-in for the HeyTap push SDK's result callback (see com.heytap.msp.push.HeytapPushManager).
 */
package com.heytap.msp.push.callback;

public interface ICallBackResultService {

    /** code 0 is success; registerId is the registration id. */
    void onRegister(int code, String registerId);

    void onUnRegister(int code);

    void onGetPushStatus(int code, int status);

    void onGetNotificationStatus(int code, int status);

    void onSetPushTime(int code, String result);

    void onError(int code, String message);
}
