/*
 * In-memory store, reached through MainApplication, for the rent-car storage and a city local
 * time. getCrcLocalStorage builds its object on first use, and setBeijingTime also resyncs
 * TimeUtil.
 */
package com.zentafen.m.model;

import com.zentafen.m.common.MainApplication;
import com.zentafen.m.feature.rentcar.CrcLocalStorage;
import com.calneno.common.util.TimeUtil;

/**
 * 本地存储
 */
public class LocalStorage {

    private CrcLocalStorage crcLocalStorage;
    private LocalTimeInfo cityLocalTime;
    public int granularityOfRentCarMinute = 10;

    public static LocalStorage getInstance() {
        return MainApplication.getInstance().getLocalStorage();
    }

    public LocalTimeInfo getBeijingTime() {
        return cityLocalTime;
    }

    public CrcLocalStorage getCrcLocalStorage() {
        if (crcLocalStorage == null) {
            crcLocalStorage = new CrcLocalStorage();
        }
        return crcLocalStorage;
    }

    /**
     * The field is assigned first because LocalTimeInfo.currentTimeMillis reads the stored time
     * back through LocalStorage.getInstance.
     */
    public void setBeijingTime(LocalTimeInfo cityLocalTime) {
        this.cityLocalTime = cityLocalTime;
        TimeUtil.syncTime(LocalTimeInfo.currentTimeMillis());
    }
}
