/*
 * Holds one dialing region for Gson and Serializable: its names, its dial code ("mobileCode"), a
 * validation regex ("RE"), an abbreviation ("value") and a frequently-used flag ("changyong").
 * Pinyin and the index section are derived on demand from the Chinese name and cached in their
 * fields. The picker adapter uses the section to jump to letter groups. @Keep preserves the fields
 * that Gson fills reflectively.
 */
package com.zentafen.m.feature.account;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.calneno.common.util.PinyinUtil;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Keep
public class PhoneCode implements Serializable, Cloneable {
    public static final String SECTION_COMMON = "常用";

    private String section;
    @SerializedName("value")
    private String abbreviation;
    private String pinyin;
    @SerializedName("RE")
    private String regular;
    private String cnName;
    @SerializedName("mobileCode")
    private String code;
    private String enName;
    private String group;
    @SerializedName("changyong")
    private String isFrequentlyUsed;

    /**
     * The section and frequently-used flag stay unset, so getSection derives the section later.
     */
    public PhoneCode(String cnName, String enName, String group, String pinyin, String abbreviation, String code, String regular) {
        this.cnName = cnName;
        this.enName = enName;
        this.group = group;
        this.pinyin = pinyin;
        this.abbreviation = abbreviation;
        this.code = code;
        this.regular = regular;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public String getCnName() {
        return cnName;
    }

    public String getCode() {
        return code;
    }

    public String getEnName() {
        return enName;
    }

    public String getGroup() {
        return group;
    }

    /**
     * Computed from cnName once, the first time pinyin is empty, then stored for later calls.
     */
    public String getPinyin() {
        if (TextUtils.isEmpty(pinyin) && !TextUtils.isEmpty(cnName)) {
            pinyin = PinyinUtil.toPinyin(cnName);
        }
        return pinyin;
    }

    public String getRegular() {
        return regular;
    }

    /**
     * Caches the upper-cased first letter, for example pinyin "xianggang" gives "X". Empty pinyin
     * caches "#". A non-letter start returns "常用" only when the whole pinyin is exactly that
     * string, and "#" otherwise; neither of those results is cached.
     */
    public CharSequence getSection() {
        if (TextUtils.isEmpty(section)) {
            String pinyin = getPinyin();
            if (TextUtils.isEmpty(pinyin)) {
                section = "#";
            } else {
                String s = pinyin.substring(0, 1);
                Pattern pattern = Pattern.compile("[a-zA-Z]");
                Matcher mc = pattern.matcher(s);
                if (mc.matches()) {
                    section = s.toUpperCase();
                } else {
                    if (TextUtils.equals(SECTION_COMMON, pinyin)) return SECTION_COMMON;
                    return "#";
                }
            }
        }
        return section;
    }

    /**
     * Works like getSection but never writes the field. A pinyin that starts with "常" is returned
     * whole, so "常用" gives "常用".
     */
    public CharSequence getSection2() {
        if (!TextUtils.isEmpty(section)) return section;
        String pinyin = getPinyin();
        if (TextUtils.isEmpty(pinyin)) {
            return "#";
        } else {
            String s = pinyin.substring(0, 1);
            Pattern pattern = Pattern.compile("[a-zA-Z]");
            Matcher mc = pattern.matcher(s);
            if (mc.matches()) {
                return s.toUpperCase();
            } else if (TextUtils.equals(s, "常")) {
                return pinyin;
            } else {
                return "#";
            }
        }
    }

    public boolean isFrequentlyUsed() {
        // Only the string "1" counts as true, so null or "0" give false.
        return "1".equals(isFrequentlyUsed);
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public void setCnName(String cnName) {
        this.cnName = cnName;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setEnName(String enName) {
        this.enName = enName;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setIsFrequentlyUsed(boolean isFrequentlyUsed) {
        this.isFrequentlyUsed = isFrequentlyUsed ? "1" : "0";
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public void setRegular(String regular) {
        this.regular = regular;
    }

    public void setSection(String section) {
        this.section = section;
    }

    @Override
    public PhoneCode clone() {
        PhoneCode o = null;
        try {
            o = (PhoneCode) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }
}
