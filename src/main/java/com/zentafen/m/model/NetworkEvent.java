/*
 * Event built with a Context that answers network questions on demand. The provider comes from
 * DeviceUtil with that context, while availability and type come from NetworkUtil calls that take
 * no context. It can also carry an Intent, null until setIntent.
 */
package com.zentafen.m.model;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.zentafen.app.util.DeviceUtil;
import com.calneno.common.util.NetworkUtil;

public class NetworkEvent {
    private Intent mIntent;
    private Context mContext;

    public NetworkEvent(@NonNull Context context) {
        mContext = context;
    }
    public String getProvider() {
        return DeviceUtil.getProvider(mContext);
    }

    public boolean isAvailable() {
        return com.calneno.common.util.NetworkUtil.isNetworkAvailable();
    }

    public NetworkUtil.NetworkType getNetworkType() {
        return com.calneno.common.util.NetworkUtil.getNetworkType();
    }

    public void setIntent(Intent intent) {
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent;
    }
}
