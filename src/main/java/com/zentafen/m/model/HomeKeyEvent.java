/*
 * Serializable bean of five strings, named after the home, recent-apps, lock and assist keys plus
 * a reason, each with a plain getter and setter. Nothing in the class checks their values or ties
 * them together.
 */
package com.zentafen.m.model;

import java.io.Serializable;

public class HomeKeyEvent implements Serializable {
    private String homekey;
    private String reason;
    private String recentapps;
    private String lock;
    private String assist;

    public String getAssist() {
        return assist;
    }

    public String getHomekey() {
        return homekey;
    }

    public String getLock() {
        return lock;
    }

    public String getReason() {
        return reason;
    }

    public String getRecentapps() {
        return recentapps;
    }

    public void setAssist(String assist) {
        this.assist = assist;
    }

    public void setHomekey(String homekey) {
        this.homekey = homekey;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setRecentapps(String recentapps) {
        this.recentapps = recentapps;
    }
}
