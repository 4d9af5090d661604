/*
 * Sorts PhoneCode entries for a list grouped by section. compare ranks the two sections with rank,
 * breaks ties by pinyin and then by code, and compares both strings case-insensitively through
 * compareText. Null entries and null strings sort after non-null ones.
 */
package com.zentafen.m.tool;

import android.text.TextUtils;

import com.zentafen.m.feature.account.PhoneCode;

import java.util.Comparator;

/**
 * Orders dialing codes by index section (A to Z, then "#"), then by pinyin, then by code, so each
 * section of the picker is one contiguous run that the side index can scroll to.
 */
public class PhoneCodeComparator implements Comparator<PhoneCode> {

    @Override
    public int compare(PhoneCode o1, PhoneCode o2) {
        if (o1 == o2) {
            return 0;
        }
        // A null entry counts as greater, so nulls gather at the end of a sorted list; two nulls
        // are already caught by the identity check above.
        if (o1 == null) {
            return 1;
        }
        if (o2 == null) {
            return -1;
        }
        // Sections decide first: section "A" (rank 0) comes before section "B" (rank 1) whatever
        // their pinyin.
        int bySection = Integer.compare(rank(o1.getSection()), rank(o2.getSection()));
        if (bySection != 0) {
            return bySection;
        }
        int byPinyin = compareText(o1.getPinyin(), o2.getPinyin());
        if (byPinyin != 0) {
            return byPinyin;
        }
        return compareText(o1.getCode(), o2.getCode());
    }

    /**
     * "常用" first, letters in alphabetical order, anything else ("#") last.
     */
    private static int rank(CharSequence section) {
        // Null or empty sections rank 100, after "#" and other non-letters at 99.
        if (TextUtils.isEmpty(section)) {
            return 100;
        }
        if (TextUtils.equals(PhoneCode.SECTION_COMMON, section)) {
            return -1;
        }
        char c = Character.toUpperCase(section.charAt(0));
        if (c >= 'A' && c <= 'Z') {
            // Lowercase letters rank like uppercase ones, e.g. "b" and "B" both give 1.
            return c - 'A';
        }
        return 99;
    }

    private static int compareText(String a, String b) {
        if (a == null) {
            return b == null ? 0 : 1;
        }
        if (b == null) {
            return -1;
        }
        return a.compareToIgnoreCase(b);
    }
}
