/*
 * City time data from JSON. getLocalTime parses city_local_time_str and adds the elapsed realtime
 * since the object was built, giving a running clock that does not follow the device wall clock.
 */
package com.zentafen.m.model;

import android.os.SystemClock;
import android.text.TextUtils;

import com.calneno.common.util.TimeUtil;

import java.io.Serializable;
import java.util.TimeZone;

public class LocalTimeInfo implements Serializable {
    public String city_name;
    public long city_local_time;
    public String city_local_time_str;
    public String city_min_pickup_time_str;
    public long city_min_pickup_time;
    /**
     * Elapsed realtime when the object is built; the anchor for the offset in getLocalTime.
     */
    private long clockTime = SystemClock.elapsedRealtime();

    /**
     * Uses the stored city time, parsed as Asia/Shanghai; falls back to TimeUtil.currentTimeMillis
     * when none is stored or the parse gives 0.
     */
    public static long currentTimeMillis() {
        LocalTimeInfo cityInfo = LocalStorage.getInstance().getBeijingTime();
        if (cityInfo != null) {
            long localTime = cityInfo.getLocalTime(0L, TimeZone.getTimeZone("Asia/Shanghai"));
            if (localTime > 0) return localTime;
        }
        return TimeUtil.currentTimeMillis();
    }

    public long getLocalTime() {
        return getLocalTime(0);
    }

    /**
     * Gives 0 when the string is empty or does not parse to a positive value.
     */
    public long getMinPickupTime() {
        if (!TextUtils.isEmpty(city_min_pickup_time_str)) {
            long minPUT = TimeUtil.parse(city_min_pickup_time_str, "yyyy-MM-dd HH:mm:ss");
            if (minPUT > 0) return minPUT;
        }
        return 0;
    }

    public long getLocalTime(long defaultVal) {
        return getLocalTime(defaultVal, TimeZone.getDefault());
    }

    /**
     * @param defaultVal 无法解析时返回的值
     * @param timeZone   时间字符串中包含的时区
     */
    public long getLocalTime(long defaultVal, TimeZone timeZone) {
        long localTime;
        if (clockTime > 0 && !TextUtils.isEmpty(city_local_time_str)) {
            localTime = TimeUtil.parse(city_local_time_str, "yyyy-MM-dd HH:mm:ss", timeZone);
            if (localTime > 0) {
                // 加上间隔时间
                localTime += SystemClock.elapsedRealtime() - clockTime;
                return localTime;
            }
        }
        return defaultVal;
    }
}
