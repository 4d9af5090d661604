/*
 * Serializable response model for a list of places: a code, a message, a type tag and a list of
 * DataEntity items. Each item carries names, an address, a distance, a LocationEntity with
 * latitude and longitude, some size and source strings and a selection flag. Gson-style field
 * names such as cn_name and _source match the keys as they stand. The three TYPE_ constants are
 * plain strings; nothing here compares type against them.
 */
package com.zentafen.m.model;

import java.io.Serializable;
import java.util.List;

public class LocationPoiInfo implements Serializable {
    /**
     * Tags naming location screens and their actions.
     */
    public static final String TYPE_SEND_LOCATION_ADDDATA = "SendLocationActivity.addData";
    public static final String TYPE_SEARCH_LOCATION = "SearchLocationPoiActivity";
    public static final String TYPE_SEND_LOCATION = "SendLocationActivity.setData"; // 发送位置

    private int code;
    private String msg;
    private String type;
    /**
     * Null until set, so getData may return null and callers should check before iterating.
     */
    private List<DataEntity> data;

    public static class DataEntity implements Serializable {
        private double distance;
        private String flag;
        private String cn_name;
        private String address;
        private String en_name;
        private LocationEntity location;
        /**
         * These four start as "" rather than null, so their getters give "" until set, while
         * cn_name, address, en_name, flag and _source start null.
         */
        private String size = "";
        private String width = "";
        private String height = "";
        private String source = "";
        /**
         * Kept apart from source, with its own get_source and set_source accessors.
         */
        private String _source;
        /**
         * Selection flag, false by default, read through isCheck and written through setCheck.
         */
        private boolean isCheck = false;

        /**
         * Latitude and longitude as doubles, 0.0 until set or parsed.
         */
        public static class LocationEntity implements Serializable {

            private double lat;
            private double lng;

            public double getLat() {
                return lat;
            }

            public double getLng() {
                return lng;
            }

            public void setLat(double lat) {
                this.lat = lat;
            }

            public void setLng(double lng) {
                this.lng = lng;
            }
        }

        public String get_source() {
            return _source;
        }

        public boolean isCheck() {
            return isCheck;
        }

        public void setCheck(boolean check) {
            isCheck = check;
        }

        public void set_source(String _source) {
            this._source = _source;
        }

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public String getAddress() {
            return address;
        }

        public String getCn_name() {
            return cn_name;
        }

        public double getDistance() {
            return distance;
        }

        public String getEn_name() {
            return en_name;
        }

        public LocationEntity getLocation() {
            return location;
        }

        public String getSize() {
            return size;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setCn_name(String cn_name) {
            this.cn_name = cn_name;
        }

        public void setDistance(double distance) {
            this.distance = distance;
        }

        public void setEn_name(String en_name) {
            this.en_name = en_name;
        }

        public void setLocation(LocationEntity location) {
            this.location = location;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public String getWidth() {
            return width;
        }

        public void setWidth(String width) {
            this.width = width;
        }

        public String getHeight() {
            return height;
        }

        public void setHeight(String height) {
            this.height = height;
        }

        public String getFlag() {
            return flag;
        }

        public void setFlag(String flag) {
            this.flag = flag;
        }
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getType() {
        return type;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<DataEntity> getData() {
        return data;
    }

    public void setData(List<DataEntity> data) {
        this.data = data;
    }
}
