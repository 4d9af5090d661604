/*
 * Checks the location banner that the home web tab shows once its page finishes loading. The
 * banner moves from asking for the location permission, to asking for GPS, to hidden. The test
 * drives the page load by calling the WebViewClient's onPageStarted and onPageFinished by hand. It
 * also feeds the answers back by hand: onRequestPermissionsResult with granted or empty arrays,
 * and receiveResult for the settings screen, each followed by a short settle before the banner is
 * read. The last test covers LocationPermissionHelper's parsing of EXIF degree/minute/second
 * strings and its round trip through toDmsString.
 */
package com.zentafen.m.feature.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zentafen.m.R;
import com.zentafen.m.feature.home.HomeActivity;
import com.zentafen.m.feature.home.IndexHomeWebFragment;
import com.zentafen.m.feature.home.tab.BottomTabManager;
import com.zentafen.m.feature.launch.LaunchFlow;
import com.zentafen.m.feature.launch.PermissionDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The location banners of the home web tab, and the photo-location (EXIF DMS) reading. */
@RunWith(RobolectricTestRunner.class)
public class LocationBannerTest {
    /**
     * The DMS test never creates a flow, hence the null check in tearDown.
     */
    private LaunchFlow flow;

    @After
    public void tearDown() {
        if (flow != null) {
            flow.close();
        }
    }

    @Test
    public void homePageAsksForLocationThenForGpsAndReloadsOnceBothAreOn() throws Exception {
        flow = new LaunchFlow(true);
        LocationManager location = (LocationManager) flow.app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is switched off first, so granting the permission moves the banner on to the GPS
        // prompt instead of hiding it.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        HomeActivity home = flow.startToHome();
        assertTrue(PermissionDialog.needsVersionUpgrade());
        Fragment tab = BottomTabManager.getInstance().getCurrentFragment(false);
        assertTrue(tab instanceof IndexHomeWebFragment);
        WebView web = LaunchFlow.findWebView(tab.getView());
        // The client callbacks are invoked directly to mark the page as loaded.
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        LaunchFlow.settle(50);
        View banner = tab.getView().findViewById(R.id.permissionNotificationLayout);
        assertEquals(View.VISIBLE, banner.getVisibility());

        banner.findViewById(R.id.openBtn).performClick();
        LaunchFlow.settle(50);
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The grant is recorded on the shadow application before the result reaches the activity.
        shadowOf(flow.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        LaunchFlow.settle(50);
        assertFalse(PermissionDialog.needsVersionUpgrade());
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner stays up, but its title switches to the GPS text.
        assertEquals(home.getString(R.string.gps_location_desc), ((TextView) banner.findViewById(R.id.titleTv)).getText().toString());

        banner.findViewById(R.id.openBtn).performClick();
        // The second tap opens the location source settings for a result.
        ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The result code is CANCELED, yet the banner hides because GPS is now enabled, so the
        // provider state decides and the result code does not.
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        LaunchFlow.settle(50);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void anInterruptedLocationRequestCountsAsDeniedAndKeepsTheBanner() throws Exception {
        flow = new LaunchFlow(true);
        HomeActivity home = flow.startToHome();
        Fragment tab = BottomTabManager.getInstance().getCurrentFragment(false);
        WebView web = LaunchFlow.findWebView(tab.getView());
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        LaunchFlow.settle(50);
        View banner = tab.getView().findViewById(R.id.permissionNotificationLayout);
        String title = ((TextView) banner.findViewById(R.id.titleTv)).getText().toString();
        banner.findViewById(R.id.openBtn).performClick();
        LaunchFlow.settle(50);
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The system hands back empty arrays when the request is interrupted.
        home.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        LaunchFlow.settle(50);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(title, ((TextView) banner.findViewById(R.id.titleTv)).getText().toString());
    }

    @Test
    public void dmsCoordinatesOfPhotosReadAsDegrees() {
        // "31/1,30/1,0/1" is 31 + 30/60 = 31.5. Refs S and s both negate it, so the ref is
        // compared case-insensitively. 3600/100 is 36 seconds. An unparseable degree part counts
        // as 0 while the minutes still add 0.5. Fewer than three parts, an empty value or an empty
        // ref all yield 0.
        double[] expected = {31.5, -31.5, 31.5, -(121 + 28 / 60.0 + 36 / 3600.0), 0.5, 0, 0, 0};
        String[][] inputs = {
                {"31/1,30/1,0/1", "N"}, {"31/1,30/1,0/1", "S"}, {"31/1,30/1,0/1", "s"}, {"121/1,28/1,3600/100", "W"},
                {"x/1,30/1,0/1", "N"}, {"31/1,30/1", "N"}, {"", "N"}, {"31/1,30/1,0/1", ""},
        };
        for (int i = 0; i < inputs.length; i++) {
            assertEquals(inputs[i][0] + inputs[i][1], expected[i], LocationPermissionHelper.parseDmsCoordinate(inputs[i][0], inputs[i][1]), 1e-9);
        }
        // An unparseable denominator leaves the degrees at 31, so the numerator is used on its
        // own.
        assertEquals(31 + 30 / 60.0, LocationPermissionHelper.parseDmsCoordinate("31/y,30/1,0/1", "N"), 1e-9);
        String dms = LocationPermissionHelper.toDmsString(121.4737);
        // Converting to a DMS string and back must give the same value within 1e-6.
        assertEquals(121.4737, LocationPermissionHelper.parseDmsCoordinate(dms, "E"), 1e-6);
    }
}
