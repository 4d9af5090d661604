/*
 * Flags a rental when either its pick-up or drop-off time is outside the office windows, each
 * checked against its own hours.
 */
package com.zentafen.m.feature.rentcar;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

/**
 * RentCar 门店营业时间限制
 */

public class OfficeHoursRule implements Serializable {
    public String content;
    public List<OfficeTime> officeTimes;
    public boolean isOutsideOfficeHours(long pickUpTime, long dropOffTime){
        // Empty content turns the check off; null or empty officeTimes flags every rental.
        if (TextUtils.isEmpty(content)){
            return false;
        }
        return !OfficeTime.isOpenAt(officeTimes, pickUpTime, true)
                || !OfficeTime.isOpenAt(officeTimes, dropOffTime, false);
    }
}
