/*
 * Holds a theme color given as text together with derived color ints, and supplies the app's fixed
 * blue resource color as an int or as its decimal string.
 */
package com.zentafen.m.feature.browser;

import android.content.res.ColorStateList;
import android.text.TextUtils;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.zentafen.m.R;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.NumberUtils;

// 主题颜色对象
public class ThemeColor {

    public static final String colorName = "blue";

    public String colorText;
    @ColorInt
    public int parsedColor = -1;
    public ColorStateList tintList;
    @ColorInt
    public int normalColor;
    @ColorInt
    public int pressedColor;

    public static String colorString() {
        // The result is the decimal text of the packed color int, not a hex code.
        return String.valueOf(blueColor());
    }

    @ColorInt
    public static int blueColor() {
        return ContextCompat.getColor(AppContextHolder.getContext(), R.color.zzc_blue_2871f7);
    }

    public boolean hasNoText() {
        return TextUtils.isEmpty(colorText);
    }

    public boolean parseColor() {
        // parseInt gets -1 as its second argument, and a result of -1 is read as no color, so
        // success means parsedColor ended up different from -1.
        parsedColor = NumberUtils.parseInt(colorText, -1);
        return parsedColor != -1;
    }

}
