/*
 * Holds the dial-code payload: the full "list" map, which loadPhoneCodes looks up by dial code
 * such as "86", and a "common_list" map. Two instances with the same non-empty unikey count as
 * equal.
 */
package com.zentafen.m.feature.account;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;

@Keep
public class PhoneCodeInfo implements Serializable {
    private String unikey;
    @SerializedName("list")
    private HashMap<String, PhoneCode> mPhoneCodes;
    @SerializedName("common_list")
    private HashMap<String, PhoneCode> mCommonPhoneCodes;

    /**
     * With a non-empty unikey on this side, equality depends on unikey alone; for example, two
     * infos with unikey "abc" are equal whatever their maps hold. Otherwise it falls back to
     * Object identity.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        if (!TextUtils.isEmpty(getUnikey())) {
            PhoneCodeInfo info = (PhoneCodeInfo) o;
            return TextUtils.equals(getUnikey(), info.getUnikey());
        }
        return super.equals(o);
    }

    public HashMap<String, PhoneCode> getCommonPhoneCodes() {
        return mCommonPhoneCodes;
    }

    public HashMap<String, PhoneCode> getPhoneCodes() {
        return mPhoneCodes;
    }

    public String getUnikey() {
        return unikey;
    }

    @Override
    public int hashCode() {
        if (!TextUtils.isEmpty(getUnikey())) {
            return getUnikey().hashCode() * 6 + 6;
        }
        return super.hashCode();
    }

    public void setCommonPhoneCodes(HashMap<String, PhoneCode> commonPhoneCodes) {
        mCommonPhoneCodes = commonPhoneCodes;
    }

    public void setPhoneCodes(HashMap<String, PhoneCode> phoneCodes) {
        mPhoneCodes = phoneCodes;
    }

    public void setUnikey(String unikey) {
        this.unikey = unikey;
    }
}
