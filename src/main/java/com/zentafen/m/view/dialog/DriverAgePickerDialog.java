/*
 * Wheel picker for a driver's age offering single ages 18 to 29 and 66 to 99 around one combined
 * 30-65 entry. The confirmed choice is stored as a string under driver_age_value, and getDriverAge
 * reads it back as a number.
 */
package com.zentafen.m.view.dialog;

import android.content.Context;

import com.calneno.common.util.SpUtil;

import java.util.ArrayList;

/**
 * 司机年龄选择器
 */
public class DriverAgePickerDialog extends WheelPicker {

    public static final int DEFAULT_AGE = 35;

    public static final String DEFAULT_AGE_RANGE = "30-65";

    public static final int MIN_AGE = 30;

    public static final int MAX_AGE = 65;

    public static int getDriverAge() {
        // The range entry is not a number, so the default 30-65 falls back to DEFAULT_AGE and
        // getDriverAge returns 35.
        String value = SpUtil.getString("driver_age_value", DEFAULT_AGE_RANGE);
        int age = parseAge(value);
        return age;
    }

    public static int parseAge(String age) {
        try {
            return Integer.parseInt(age);
        } catch (Exception ex) {
            return DEFAULT_AGE;
        }
    }

    public DriverAgePickerDialog(Context context) {
        super(context, new ArrayList<>());
        // At 30 the range entry is added and age jumps to 65, so the loop resumes at 66; the range
        // lands at index 12, after 18 to 29, and is the initial selection.
        for (int age = 18; age < 100; age ++) {
            if (age == 30) {
                selectedIndex = items.size();
                items.add(DEFAULT_AGE_RANGE);
                age = 65;
                continue;
            }
            items.add(String.valueOf(age));
        }
        findIndex(SpUtil.getString("driver_age_value", DEFAULT_AGE_RANGE));
    }

    /** Keeps the confirmed age (or the range entry) for {@link #getDriverAge()}. */
    @Override
    protected void onItemSelected(int index, String item) {
        SpUtil.putString("driver_age_value", item);
        super.onItemSelected(index, item);
    }

    @Override
    public int findIndex(String target) {
        int index = super.findIndex(target);
        // A stored value missing from the list falls back to the range entry.
        if (index < 0) {
            target = DEFAULT_AGE_RANGE;
            index = items.indexOf(target);
        }
        if (index >= 0) {
            selectedIndex = index;
        }
        return index;
    }
}
