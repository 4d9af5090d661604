/*
 * Location fields without accessors on the class itself. It is Serializable, and latitude and
 * longitude stay 0 when never set.
 */
package org.apache.cordova.model;

import java.io.Serializable;

/**
 * The user's location as found from the network (IP) or the device, posted on EventBus for the
 * open pages (window event app:userLocationChange).
 */
public class IPInfo implements Serializable {

    private String ip;
    private String country;
    private String province;
    private String city;
    private double latitude;
    private double longitude;
}
