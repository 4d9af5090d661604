/*
 * Checks that DeviceUtils.isPhoneDevice follows the phone type reported by Robolectric's
 * TelephonyManager shadow: true for GSM and false for PHONE_TYPE_NONE. Both types are set on the
 * same shadow one after the other, so the second assert only passes if the phone type is read on
 * every call.
 */
package com.app.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    @Test
    public void aDeviceWithoutARadioIsNoPhone() {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertTrue(DeviceUtils.isPhoneDevice());
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(DeviceUtils.isPhoneDevice());
    }
}
