/*
 * Starts the calendar with a PickDropCalendarBean under "data" and lets the base calendar and its
 * time picker make the choice. The two times are returned only when checkMinDuration accepts them
 * with a 30-minute minimum.
 */
package com.zentafen.m.feature.calendar;

import android.app.Activity;
import android.content.Intent;

import com.andexert.calendarlistview.library.model.PickDropCalendarBean;

/**
 * The rent-car calendar screen: picks a pick-up and a drop-off day and time within the bean's
 * limits, at least MIN_MINUTES apart. The picked times come back as the result, in ms under
 * EXTRA_PICK_UP_TIME and EXTRA_DROP_OFF_TIME.
 */
public class RentCarCalendarActivity extends BaseCalendarActivity {

    public static final String EXTRA_PICK_UP_TIME = "pickUpTime";
    public static final String EXTRA_DROP_OFF_TIME = "dropOffTime";

    private static final int MIN_MINUTES = 30;

    public static void start(Activity activity, PickDropCalendarBean bean, int requestCode) {
        Intent intent = new Intent(activity, RentCarCalendarActivity.class);
        intent.putExtra("data", bean);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected BaseTimePicker createController() {
        // The anonymous subclass adds nothing to BaseTimePicker.
        return new BaseTimePicker(this, pickDropBean) {
        };
    }

    @Override
    protected boolean isSelectionValid() {
        // When the gap is too short, no result is set and false is returned.
        if (!checkMinDuration(controller.pickupMillis, controller.dropOffMillis, MIN_MINUTES)) {
            return false;
        }
        setResult(RESULT_OK, new Intent()
                .putExtra(EXTRA_PICK_UP_TIME, controller.pickupMillis)
                .putExtra(EXTRA_DROP_OFF_TIME, controller.dropOffMillis));
        return true;
    }
}
