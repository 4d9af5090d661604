/*
 * Holds a rent-car search window as plain public fields, with getters that fall back from picked
 * times to the page's string timestamps, and flags derived from the minimum-hours string.
 * applyPageLimits copies the plug-in's limit fields into the fields the picker reads. It must run
 * after the plug-in has written them, and it consumes defaultPickTime by zeroing it.
 */
package com.zentafen.m.feature.rentcar;

import com.calneno.common.util.NumberUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Pick-up and drop-off times of a rent-car search with the page's limits and alerts. Filled from
 * the page's JSON by Gson; times are in ms, "HH:mm" hours and numbers are strings as the page
 * sends them.
 */
public class RentCarTimeRange implements Serializable {

    /** Earliest pick-up and latest drop-off the wheels offer. */
    public long minTime;
    public long maxTime;
    /** The picked times; 0 until set, when the page's timestamps stand for them. */
    public long pickUpTime;
    public long dropOffTime;
    /** Earliest pick-up, the base of pickUpMaxSelectedSpace. */
    public long minPickUpTime;

    /** The limits as the plug-in writes them; {@link #applyPageLimits()} takes them over. */
    public long minPickTime;
    public long maxDropTime;
    /** A pick-up that replaces the page's one when that was out of range; 0 when none. */
    public long defaultPickTime;

    /** Opening hours of pick-up and drop-off, "HH:mm". */
    public String pickUpMinHour;
    public String pickUpMaxHour;
    public String dropOffMinHour;
    public String dropOffMaxHour;

    /**
     * The shortest rental in hours: a positive number is a minimum in hours, "0" a minimum of 30
     * minutes, empty no minimum.
     */
    public String pickUpAndDropOffMinHours;
    /** The longest rental in days. */
    public String pickUpAndDropOffMaxDays;
    /** How many days after the earliest pick-up the pick-up may be. */
    public String pickUpMaxSelectedSpace;
    /** The default rental length in hours. */
    public String pickUpAndDropOffDefaultHours;

    /** Timestamps in ms as strings. */
    public String pickUpTimeStamp;
    public String dropOffTimeStamp;
    public String minTimestamp;
    public String maxTimestamp;
    public String pickUpDefaultTimestamp;
    public String dropOffDefaultTimestamp;

    public OfficeHoursRule timeAlert;
    public List<HolidayAlert> holidayAlerts;
    public LimitHoursRule pickUpTimeAlert;

    /** The pick-up: the picked time, else the page's pickUpTimeStamp; 0 when neither is set. */
    public long getPickUpTime() {
        // Any non-positive pickUpTime, not only 0, defers to pickUpTimeStamp.
        return pickUpTime > 0 ? pickUpTime : NumberUtils.parseLong(pickUpTimeStamp);
    }

    /** The drop-off: the picked time, else the page's dropOffTimeStamp; 0 when neither is set. */
    public long getDropOffTime() {
        return dropOffTime > 0 ? dropOffTime : NumberUtils.parseLong(dropOffTimeStamp);
    }

    /**
     * Takes the limits the plug-in wrote (minPickTime, maxDropTime, defaultPickTime) into the
     * fields the picker reads (minTime, maxTime, minPickUpTime, pickUpTime). A default pick-up is
     * taken once, so a later call keeps the user's pick.
     */
    public void applyPageLimits() {
        // Limits of 0 or below leave minTime and maxTime as they were.
        if (minPickTime > 0) {
            minTime = minPickTime;
        }
        if (maxDropTime > 0) {
            maxTime = maxDropTime;
        }
        // minPickUpTime is reset to minTime on every call, changed or not. With minPickTime 0 and
        // minTime 1000, for example, it becomes 1000.
        minPickUpTime = minTime;
        if (defaultPickTime > 0) {
            pickUpTime = defaultPickTime;
            defaultPickTime = 0;
        }
    }

    private int minHours() {
        // Anything that does not parse gives -1, so "8" sets an hour limit, "0" a minute limit,
        // and "" or a negative value neither.
        return NumberUtils.parseInt(pickUpAndDropOffMinHours, -1);
    }

    /** The rental has a minimum in whole hours. */
    public boolean useHourLimit() {
        return minHours() > 0;
    }

    /** The rental has a minimum of 30 minutes ("0" hours). */
    public boolean useMinuteLimit() {
        return minHours() == 0;
    }

    /** Hour-based rentals show their length in days and hours. */
    public boolean isDurationInHours() {
        // Gives the same answer as useHourLimit and changes with it.
        return useHourLimit();
    }

    /** Minute-based rentals count every started day; without a minimum, calendar days are counted. */
    public boolean isPartialDayRoundedUp() {
        // Gives the same answer as useMinuteLimit and changes with it.
        return useMinuteLimit();
    }
}
