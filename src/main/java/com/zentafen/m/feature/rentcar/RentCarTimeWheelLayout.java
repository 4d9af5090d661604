/*
 * Compound view that inflates the hour and minute wheel layout into itself and exposes those two
 * wheels. The lookups happen once, in the constructor, so the inflated layout must contain both
 * ids or the getters return null.
 */
package com.zentafen.m.feature.rentcar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zentafen.m.R;
import com.zentafen.m.view.customWheelView.views.WheelView;

public class RentCarTimeWheelLayout extends ConstraintLayout {

    private WheelView hourWheel;
    private WheelView minuteWheel;
    /**
     * Only the XML-inflation constructor is defined.
     */
    public RentCarTimeWheelLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_rent_car_time_wheelview, this);
        findViews();
    }

    private void findViews() {
        hourWheel = findViewById(R.id.hourWheelView);
        minuteWheel = findViewById(R.id.minuteWheelView);
    }

    public WheelView getHourWheelView() {
        return hourWheel;
    }

    public WheelView getMinuteWheelView() {
        return minuteWheel;
    }


}
