/*
 * Carries an application's AID and version as two strings and flattens them into an Android
 * Parcel; writeToParcel writes the AID then the version, and the Parcel constructor, reached
 * through CREATOR, reads them back in that order.
 */
package com.unionpay.tsmservice;

import android.os.Parcel;
import android.os.Parcelable;

public class AppID implements Parcelable {
    String appAid = "";
    String appVersion = "";
    /**
     * Android's Parcelable mechanism looks up this static field to rebuild instances and arrays.
     */
    public static final Creator CREATOR = new AppIdCreator();

    static class AppIdCreator implements Creator {
        AppIdCreator() {
        }

        public final AppID createFromParcel(Parcel in) {
            return new AppID(in);
        }

        public final AppID[] newArray(int size) {
            return new AppID[size];
        }
    }

    public int describeContents() {
        return 0;
    }

    public String getAppAid() {
        return this.appAid;
    }

    public String getAppVersion() {
        return this.appVersion;
    }

    public void setAppAid(String str) {
        this.appAid = str;
    }

    public void setAppVersion(String str) {
        this.appVersion = str;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.appAid);
        dest.writeString(this.appVersion);
    }

    public AppID(String aid, String version) {
        this.appAid = aid;
        this.appVersion = version;
    }

    /**
     * Reads must keep the write order of writeToParcel; reversing either side would swap the AID
     * and version.
     */
    public AppID(Parcel in) {
        this.appAid = in.readString();
        this.appVersion = in.readString();
    }
}
