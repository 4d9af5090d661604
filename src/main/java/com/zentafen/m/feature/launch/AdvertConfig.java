/*
 * Holds the advert configuration that Gson maps from JSON: one splash advert under "first" and a
 * list of pop adverts under "pop". Each Advert carries its schedule, image location, link and
 * display length. The begin, end and duration values are stored as received and multiplied by 1000
 * in their getters, and isActive compares the results with the current time. Advert equality is
 * decided by id alone, and a non-empty id also decides the hash code.
 */
package com.zentafen.m.feature.launch;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.calneno.common.util.TimeUtil;

import java.io.Serializable;
import java.util.List;

public class AdvertConfig implements Serializable {
    
    /**
     * 启动广告
     */
    @SerializedName("first")
    private Advert splashAdvert;
    
    /**
     * 弹窗广告
     */
    @SerializedName("pop")
    private List<Advert> popAdvert;
    
    
    public List<Advert> getPopAdverts() {
        return popAdvert;
    }
    
    
    public Advert getSplashAdvert() {
        return splashAdvert;
    }
    
    
    public void setPopAdverts(List<Advert> popAdvert) {
        this.popAdvert = popAdvert;
    }
    
    
    public void setSplashAdvert(Advert splashAdvert) {
        this.splashAdvert = splashAdvert;
    }
    
    public static class Advert implements Serializable {
        
        @SerializedName("aid")
        private String id;
        
        private String title;
        
        /**
         * 广告开始时间
         */
        @SerializedName("begin_time")
        private long beginTime;
        
        /**
         * 广告结束时间
         */
        @SerializedName("end_time")
        private long endTime;
        
        /**
         * 广告图地址
         */
        @SerializedName("img_url")
        private String imgUrl;
        
        /**
         * 广告图本地路径
         */
        @SerializedName("img_path")
        private String imgPath;
        
        /**
         * 广告链接
         */
        @SerializedName("link_url")
        private String linkUrl;
        
        /**
         * Stored and returned unchanged, with no unit conversion, unlike the begin, end and
         * duration fields.
         */
        @SerializedName("showed_time")
        private long showedTime;
        
        /**
         * 广告时长，精确到秒
         */
        @SerializedName("time_out")
        private long timeOut;
        
        /**
         * 展示时间类型（day 每天，week 每周，month 每月）
         */
        @SerializedName("time_type")
        private String timeType;
        
        /**
         * 获取广告开始时间点
         *
         * @return 时间戳，精确到毫秒
         */
        public long getBeginTime() {
            // Scales the stored seconds to milliseconds in long arithmetic, so a begin_time of
            // 1700 becomes 1700000.
            return beginTime * 1000L;
        }
        
        /**
         * 获取广告结束时间点
         *
         * @return 时间戳，精确到毫秒
         */
        public long getEndTime() {
            return endTime * 1000L;
        }
        
        public String getId() {
            return id;
        }
        
        
        public String getImgPath() {
            // A null path is replaced by an empty string and kept, so this getter never returns
            // null.
            if (imgPath == null) {
                imgPath = "";
            }
            return imgPath;
        }
        
        public String getImgUrl() {
            return imgUrl;
        }
        
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null) {
                return false;
            }
            if (getClass() != o.getClass()) {
                return false;
            }
            Advert target = (Advert) o;
            // Only the id is compared, and TextUtils.equals also treats two null ids as equal.
            return TextUtils.equals(getId(), target.getId());
        }
        
        public String getLinkUrl() {
            return linkUrl;
        }
        
        public long getShowedTime() {
            return showedTime;
        }
        
        /**
         * 获取广告时长
         *
         * @return 时间长度，精确到毫秒
         */
        public long getTimeOut() {
            return timeOut * 1000L;
        }
        
        @Override
        public int hashCode() {
            final String id = getId();
            if (!TextUtils.isEmpty(id)) {
                // A non-empty id gives (id hash + 1) * 6, so an id whose hashCode is 4 yields 30.
                // Empty or null ids fall back to the identity hash.
                return (id.hashCode() + 1) * 6;
            }
            return super.hashCode();
        }
        
        public TimeType getTimeType() {
            if (!TextUtils.isEmpty(timeType)) {
                // The stored lower-case text is upper-cased to match a constant, so "week" gives
                // WEEK. Text matching no constant makes valueOf throw IllegalArgumentException,
                // and empty or null text returns null.
                return TimeType.valueOf(timeType.toUpperCase());
            }
            return null;
        }
        
        public String getTitle() {
            return title;
        }
        
        /**
         * 广告可以展示
         *
         * @return 可展示为true
         */
        public boolean isActive() {
            long current = TimeUtil.currentTimeMillis();
            // Both bounds are inclusive: with begin 100 and end 200 seconds, the advert is active
            // from 100000 through 200000 ms.
            return getBeginTime() <= current && current <= getEndTime();
        }
        
        public void setBeginTime(long beginTime) {
            this.beginTime = beginTime;
        }
        
        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }
        
        public void setId(String id) {
            this.id = id;
        }
        
        public void setImgPath(String imgPath) {
            this.imgPath = imgPath;
        }
        
        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }
        
        public void setLinkUrl(String linkUrl) {
            this.linkUrl = linkUrl;
        }
        
        public void setShowedTime(long showedTime) {
            this.showedTime = showedTime;
        }
        
        public void setTimeOut(long timeOut) {
            // Takes milliseconds and stores whole seconds, dropping the remainder: 5500 is stored
            // as 5, and getTimeOut then returns 5000.
            this.timeOut = timeOut / 1000L;
        }
        
        public void setTimeType(TimeType timeType) {
            // Stores the constant name in lower case, the form getTimeType expects, so DAY is kept
            // as "day".
            this.timeType = timeType.name().toLowerCase();
        }
        
        public void setTitle(String title) {
            this.title = title;
        }
        
        public static enum TimeType {
            EVEYONE, DAY, WEEK, MONTH;
        }
    }
}
