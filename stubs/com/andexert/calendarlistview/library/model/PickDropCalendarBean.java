package com.andexert.calendarlistview.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.TimeZone;

/**
 * Part of the CalendarListview stand-in (the rent-car fork's addition, not in upstream): the range
 * the rent-car calendar offers, its initial pick-up and drop-off, and their limits. Times are ms;
 * hours are "HH:mm".
 */
public class PickDropCalendarBean implements Parcelable {

    private long startTime;
    private long endTime;
    private long pickUpTime;
    private long dropOffTime;
    private int maxPickUpDays;
    private int maxHours;
    private String pickUpMinHour;
    private String pickUpMaxHour;
    private String dropOffMinHour;
    private String dropOffMaxHour;
    private String hint;
    /** The zone the calendar marks today in; null for the default one. */
    public TimeZone timeZone;

    public PickDropCalendarBean() {
    }

    /** Earliest pick-up. */
    public long getStartTime() {
        return startTime;
    }

    public PickDropCalendarBean setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    /** Latest drop-off. */
    public long getEndTime() {
        return endTime;
    }

    public PickDropCalendarBean setEndTime(long endTime) {
        this.endTime = endTime;
        return this;
    }

    /** Initial pick-up. */
    public long getPickUpTime() {
        return pickUpTime;
    }

    public PickDropCalendarBean setPickUpTime(long pickUpTime) {
        this.pickUpTime = pickUpTime;
        return this;
    }

    /** Initial drop-off. */
    public long getDropOffTime() {
        return dropOffTime;
    }

    public PickDropCalendarBean setDropOffTime(long dropOffTime) {
        this.dropOffTime = dropOffTime;
        return this;
    }

    /** Most days from the earliest pick-up to the pick-up; 0 or less for no limit. */
    public int getMaxPickUpDays() {
        return maxPickUpDays;
    }

    public PickDropCalendarBean setMaxPickUpDays(int maxPickUpDays) {
        this.maxPickUpDays = maxPickUpDays;
        return this;
    }

    /** Most hours from pick-up to drop-off; 0 or less for no limit. */
    public int getMaxHours() {
        return maxHours;
    }

    public PickDropCalendarBean setMaxHours(int maxHours) {
        this.maxHours = maxHours;
        return this;
    }

    public String getPickUpMinHour() {
        return pickUpMinHour;
    }

    public String getPickUpMaxHour() {
        return pickUpMaxHour;
    }

    /** Pick-up opening hours, "HH:mm" each; null for none. */
    public PickDropCalendarBean setPickUpHours(String minHour, String maxHour) {
        this.pickUpMinHour = minHour;
        this.pickUpMaxHour = maxHour;
        return this;
    }

    public String getDropOffMinHour() {
        return dropOffMinHour;
    }

    public String getDropOffMaxHour() {
        return dropOffMaxHour;
    }

    /** Drop-off opening hours, "HH:mm" each; null for none. */
    public PickDropCalendarBean setDropOffHours(String minHour, String maxHour) {
        this.dropOffMinHour = minHour;
        this.dropOffMaxHour = maxHour;
        return this;
    }

    /** Text shown with the calendar. */
    public String getHint() {
        return hint;
    }

    public PickDropCalendarBean setHint(String hint) {
        this.hint = hint;
        return this;
    }

    protected PickDropCalendarBean(Parcel in) {
        startTime = in.readLong();
        endTime = in.readLong();
        pickUpTime = in.readLong();
        dropOffTime = in.readLong();
        maxPickUpDays = in.readInt();
        maxHours = in.readInt();
        pickUpMinHour = in.readString();
        pickUpMaxHour = in.readString();
        dropOffMinHour = in.readString();
        dropOffMaxHour = in.readString();
        hint = in.readString();
        String zoneId = in.readString();
        timeZone = zoneId == null ? null : TimeZone.getTimeZone(zoneId);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeLong(pickUpTime);
        dest.writeLong(dropOffTime);
        dest.writeInt(maxPickUpDays);
        dest.writeInt(maxHours);
        dest.writeString(pickUpMinHour);
        dest.writeString(pickUpMaxHour);
        dest.writeString(dropOffMinHour);
        dest.writeString(dropOffMaxHour);
        dest.writeString(hint);
        dest.writeString(timeZone == null ? null : timeZone.getID());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PickDropCalendarBean> CREATOR = new Creator<PickDropCalendarBean>() {
        @Override
        public PickDropCalendarBean createFromParcel(Parcel in) {
            return new PickDropCalendarBean(in);
        }

        @Override
        public PickDropCalendarBean[] newArray(int size) {
            return new PickDropCalendarBean[size];
        }
    };
}
