/*
 * Exercises BadgeTabLayout as a radio group of BadgeTabView children. Tabs are added with preset
 * ids and checked states, so addView must adopt the already-checked tab and give an id to a tab
 * that has none. Clicks then move the check, and the listener records every id the group reports.
 * The last block covers a tab told not to check on click, and clearCheck, which must report
 * View.NO_ID.
 */
package com.velbelix.badgetab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The home screen's tab bar rules: one tab checked at a time, the group told of each change. */
@RunWith(RobolectricTestRunner.class)
public class BadgeTabLayoutTest {
    @Test
    public void oneTabIsCheckedAtATime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BadgeTabLayout bar = new BadgeTabLayout(activity);
        List<Integer> told = new ArrayList<>();
        bar.setOnCheckedChangeListener((group, id) -> told.add(id));
        BadgeTabView home = new BadgeTabView(activity);
        BadgeTabView orders = new BadgeTabView(activity);
        BadgeTabView account = new BadgeTabView(activity);
        // the home bar gives each tab an id; one without gets a generated id
        home.setId(100);
        // account keeps no id, so addView must generate one for it.
        orders.setId(200);
        home.setChecked(true);
        bar.addView(home);
        bar.addView(orders);
        bar.addView(account);
        assertNotEquals(View.NO_ID, account.getId());
        // home was checked before it joined the bar, and the bar takes it as the checked tab when
        // it is added.
        assertEquals(home.getId(), bar.getCheckedBadgeTabViewId());

        orders.performClick();
        assertFalse(home.isChecked());
        // Checking a tab also sets its selected state.
        assertTrue(orders.isChecked() && orders.isSelected());
        assertEquals(orders.getId(), bar.getCheckedBadgeTabViewId());

        // a tab that only reacts to clicks stays unchecked; clearing unchecks all
        account.setCheckedOnClick(false);
        account.performClick();
        assertTrue(orders.isChecked());
        // 100 was reported when the pre-checked home tab was added and 200 by the click on orders;
        // the click on account added nothing.
        assertEquals(List.of(100, 200), told);
        bar.clearCheck();
        assertFalse(orders.isChecked());
        assertEquals(View.NO_ID, bar.getCheckedBadgeTabViewId());
        // clearCheck also notifies the listener, with View.NO_ID as the id.
        assertEquals(View.NO_ID, (int) told.get(told.size() - 1));
    }
}
