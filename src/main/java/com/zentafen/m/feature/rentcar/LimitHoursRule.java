/*
 * Reports whether a future pick-up time lies within limitHours hours of now; empty content or
 * limitHours, or a past pick-up, gives false.
 */
package com.zentafen.m.feature.rentcar;

import android.text.TextUtils;

import com.calneno.common.util.NumberUtils;
import com.calneno.common.util.TimeUtil;

import java.io.Serializable;

public class LimitHoursRule implements Serializable {
    public String limitHours;//限制小时
    public String content;

    public boolean isInLimitWindow(long pickUpTime) {
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(limitHours)) {
            return false;
        }
        long now = TimeUtil.currentTimeMillis();
        if (pickUpTime < now) {
            return false;
        }
        /**
         * 有效的 limitHours 时，取车时间距当前不足 limitHours 小时即受限
         */
        int hours = NumberUtils.parseInt(limitHours, -1);
        if (hours > -1) {
            // The window is hours × 60 × 60 × 1000 ms ahead of now.
            return pickUpTime - now < hours * 60L * 60 * 1000;
        }
        return false;

    }
}
