/*
 * Holds a car-rental search request: its action plus the pick-up and drop-off city, landmark,
 * address and coordinate strings, on top of the time range it inherits. It also defines string
 * keys and integer action codes for passing results back. clone() writes the current pick-up and
 * drop-off times into their string timestamp fields before copying.
 */
package com.zentafen.m.feature.rentcar;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 租车搜索对象
 */
public class RentCarSearchParams extends RentCarTimeRange implements Cloneable {

    public static final String ACTION_SEARCH = "search";
    /** 退出租车的action */
    public static final String ACTION_CANCEL = "cancel";

    /** 传参回来时作为KEY判断 */
    public static final String PICK_UP_CITY = "pickUpCity";
    public static final String DROP_OFF_CITY = "dropOffCity";
    public static final String PICK_UP_ADDRESS = "pickUpAddress";
    public static final String DROP_OFF_ADDRESS = "dropOffAddress";

    /** 缓存时使用的KEY */
    transient public String tempKey;

    public String actionType;

    public String action;

    // 取车城市ID
    public String pickUpCityId;
    // 取车城市名
    public String pickUpCityName;
    // 取车城市code
    public String pickUpCityCode;
    // 取车地标id
    public String pickUpLandmarkId;
    // 取车地标名称
    public String pickUpLandmarkName;
    // 取车地址
    public String pickUpAddress;
    // 取车点纬度
    public String pickUpLandmarkLat;
    // 取车点经度
    public String pickUpLandmarkLng;

    // 还车城市ID
    public String dropOffCityId;
    // 还车城市名
    public String dropOffCityName;
    // 还车城市code
    public String dropOffCityCode;
    // 还车地标id
    public String dropOffLandmarkId;
    // 还车地标名称
    public String dropOffLandmarkName;
    // 还车地址
    public String dropOffAddress;
    // 还车点纬度
    public String dropOffLandmarkLat;
    // 还车点经度
    public String dropOffLandmarkLng;

    // 是否异地还车
    public String diffPlace;

    public RentCarSearchParams(String action){
        this.action = action;
    }

    @Override
    public RentCarSearchParams clone() {
        RentCarSearchParams stu = null;
        try{
            // Both timestamp strings are written on this object before super.clone(), so the
            // original and the copy carry the same values.
            pickUpTimeStamp = String.valueOf(getPickUpTime());
            dropOffTimeStamp = String.valueOf(getDropOffTime());
            stu = (RentCarSearchParams) super.clone();
        }catch(CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // Null is returned if super.clone() throws.
        return stu;
    }

    /**
     * Integer counterpart of the string ACTION_SEARCH and ACTION_CANCEL values, wrapped in a
     * Serializable object.
     */
    public static class SearchAction implements Serializable {
        /** 搜索租车结果 */
        public static final int ACTION_SEARCH = 1;
        /** 取消租车 */
        public static final int ACTION_CANCEL = 2;

        public int action;

        public SearchAction(int action) {
            this.action = action;
        }
    }

    public boolean isDiffPlace(){
        // Accepts "1" or "true" in any letter case; null or any other value means the car is
        // returned where it was picked up.
        return "1".equals(diffPlace) || "true".equalsIgnoreCase(diffPlace);
    }

    /**
     * Falls back to the city code when the ID is null or empty.
     */
    public String getDropOffCityIdOrCode() {
        return TextUtils.isEmpty(dropOffCityId) ? dropOffCityCode : dropOffCityId;
    }

    public String getPickUpCityIdOrCode() {
        return TextUtils.isEmpty(pickUpCityId) ? pickUpCityCode : pickUpCityId;
    }

}
