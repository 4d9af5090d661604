/*
 * Home-page variant of AlertWebHelper that saves the alert data as JSON through SpUtil each time a
 * show is requested, and can restore that data on a background thread. lastShownTime keeps the
 * restored popup time.
 */
package com.zentafen.m.feature.browser.alert;

import com.calneno.common.tool.ThreadUtils;
import com.calneno.common.util.JsonUtils;
import com.calneno.common.util.SpUtil;
import com.calneno.common.util.TimeUtil;

public class HomeAlertHelper extends AlertWebHelper {

    private static final String HISTORY_KEY = "home_alert_web_hisory";
    public long lastShownTime;

    public void loadHistoryAsync(Runnable callback) {

        ThreadUtils.runInBackground(() -> {

            loadHistory();
            if (callback != null) {
                ThreadUtils.runOnUiThread(callback);
            }
        });
    }

    @Override
    public void showWhenReady(boolean shouldShow) {
        if (!shouldShow)
            return;

        // 更新首页弹窗显示状态
        pendingShow = true;
        // 同步首页弹窗显示状态
        super.showWhenReady(true);
        alertData.lastPopupTime = TimeUtil.currentTimeMillis();
        SpUtil.putString(HISTORY_KEY, JsonUtils.toJson(alertData));
    }

    private void loadHistory() {
        // When nothing can be parsed, alertData and lastShownTime are left unchanged.
        String history = SpUtil.getString(HISTORY_KEY, null);
        AlertData alertData = JsonUtils.fromJson(history, AlertData.class);
        if (alertData != null) {
            // 上次弹窗时间
            lastShownTime = alertData.lastPopupTime;
            this.alertData = alertData;
        }
    }

}
