/*
 * Holds holiday notice text with a start and end time, and checks whether a moment falls inside
 * that span.
 */
package com.zentafen.m.feature.rentcar;

import android.text.TextUtils;

import com.calneno.common.util.TimeUtil;

import java.io.Serializable;

public class HolidayAlert implements Serializable {
    public String content;
    public String timeStart;
    public String timeEnd;

    /**
     * True only when all three fields are set and timestamp lies inside the span, both ends
     * included.
     */
    public boolean isActiveAt(long timestamp) {
        if (!TextUtils.isEmpty(this.content) && !TextUtils.isEmpty(this.timeStart) && !TextUtils.isEmpty(this.timeEnd)) {
            long startTime = TimeUtil.parse(this.timeStart, "yyyy-MM-dd HH:mm");
            long endTime = TimeUtil.parse(this.timeEnd, "yyyy-MM-dd HH:mm");
            if (timestamp >= startTime && timestamp <= endTime) {
                return true;
            }
        }
        return false;
    }
}
