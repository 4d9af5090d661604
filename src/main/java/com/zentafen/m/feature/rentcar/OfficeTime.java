/*
 * Holds one weekday range with separate pick-up and drop-off hour bounds. isOpenAt reduces a
 * moment to its day of week and HH:mm time, then scans the list for any entry whose weekday and
 * time bounds both contain it.
 */
package com.zentafen.m.feature.rentcar;

import com.calneno.common.util.NumberUtils;
import com.calneno.common.util.TimeUtil;

import java.io.Serializable;
import java.util.List;

public class OfficeTime implements Serializable {
    public String pickUpTimeStart;
    public String pickUpTimeEnd;
    public String weekEnd;
    public String dropOffTimeStart;
    public String dropOffTimeEnd;
    public String weekStart;

    /**
     * @param timeM                   传入毫秒时间
     * @param isPickUp                是否取车时间
     * @return 判断指定时间 是否在 营业时间内
     */
    public static boolean isOpenAt(List<OfficeTime> officeTimes, long timeM, boolean isPickUp) {
        if (officeTimes == null || officeTimes.isEmpty()) {
            return false;
        }
        int weekIndex = TimeUtil.getDayOfWeek(timeM);
        // 一天之内的毫秒数, read like the "HH:mm" bounds in the local zone
        long time = TimeUtil.parse(TimeUtil.format(timeM, "HH:mm"), "HH:mm");
        // 判断星期是否在范围
        for (int i = 0; i < officeTimes.size(); i++) {
            OfficeTime officeTime = officeTimes.get(i);
            if (officeTime == null) {
                continue;
            }
            int startWeek = NumberUtils.parseInt(officeTime.weekStart);
            int endWeek = NumberUtils.parseInt(officeTime.weekEnd);
            // The weekday range is inclusive and does not wrap, so a weekStart above weekEnd
            // matches no day.
            if (weekIndex >= startWeek && weekIndex <= endWeek) {
                long start;
                long end;
                if (isPickUp) {
                    start = TimeUtil.parse(officeTime.pickUpTimeStart, "HH:mm");
                    end = TimeUtil.parse(officeTime.pickUpTimeEnd, "HH:mm");
                } else {
                    start = TimeUtil.parse(officeTime.dropOffTimeStart, "HH:mm");
                    end = TimeUtil.parse(officeTime.dropOffTimeEnd, "HH:mm");
                }
                // 判断时分秒时间返回是否在范围中
                if (time >= start && time <= end) {
                    return true;
                }
            }
        }

        return false;
    }
}
