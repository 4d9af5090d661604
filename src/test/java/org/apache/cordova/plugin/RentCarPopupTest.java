/*
 * Tests the rent-car pick-up and return popup. Each test opens it by sending
 * crcRentCarSettingAlert JSON from a page opened in BrowserActivity. The default time zone is set
 * to Wheels.SHANGHAI, so times built by daysAhead match what the popup shows and sends. Tests read
 * the popup's views from the latest popup window, turn its wheels with Wheels, and check both the
 * text shown and the messages or EventBus events it sends. Teardown dismisses the popup,
 * unregisters, closes pages, stops the server and restores the zone.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zentafen.m.R;
import com.zentafen.m.feature.rentcar.CrcLocalStorage;
import com.zentafen.m.feature.rentcar.PickupCityDialog;
import com.zentafen.m.feature.rentcar.RentCarSearchParams;
import com.zentafen.m.feature.rentcar.SearchCarLinkParams;
import com.zentafen.m.feature.rentcar.Wheels;
import com.zentafen.m.network.NetworkConfig;
import com.zentafen.m.view.customWheelView.views.WheelView;
import com.calneno.common.util.TimeUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import server.BackendServer;

/**
 * The rent-car list page's pick-up/return popup, opened by the page's crcRentCarSettingAlert with
 * its JSON, and what it sends back to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class RentCarPopupTest {
    private static final String URL = "https://m.example.com/zijia/book/list";
    /**
     * Saved so close() can put back the zone that other tests expect.
     */
    private TimeZone zone;
    private BackendServer server;
    private Page page;
    /**
     * Filled only while this test object is registered with EventBus, as the second test does.
     */
    private final List<String> posted = new ArrayList<>();

    @Before
    public void openPage() throws Exception {
        zone = TimeZone.getDefault();
        // Set before the page opens, so both daysAhead and TimeUtil.format below use the popup's
        // zone.
        TimeZone.setDefault(Wheels.SHANGHAI);
        server = BackendServer.start(0);
        NetworkConfig.setEnv(NetworkConfig.ENV_CUSTOM);
        NetworkConfig.setCustomHost(server.getBaseUrl());
        page = Page.open(URL);
    }

    @After
    public void close() {
        // The popup is dismissed first, then the page's activity is destroyed, and the zone is
        // restored last.
        PickupCityDialog.dismissIfShowing();
        EventBus.getDefault().unregister(this);
        Page.closeAll();
        server.stop();
        TimeZone.setDefault(zone);
    }

    /**
     * Gives that hour, on the hour, a number of days from today; e.g. (3, 10) is 10:00 three days
     * ahead, and a negative count goes back.
     */
    private static long daysAhead(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private View popupView(int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Always the most recent popup, so after the page reopens the popup these lookups see the
        // new one.
        return popup.getContentView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) popupView(id)).getText().toString();
    }

    @Test
    public void searchSendsThePickedTimesAndPlacesToThePage() throws Exception {
        long pick = daysAhead(3, 10);
        // Pick-up and drop-off are exactly 48 hours apart, which shows as "2天".
        long drop = daysAhead(5, 10);
        // The holiday window spans the whole drop-off day, which shows its "节假日" text.
        String dropDay = TimeUtil.format(drop, "yyyy-MM-dd");
        String id = page.exec("CarListPageTitlePlugin", "crcRentCarSettingAlert", "{"
                + "\"pickUpCityName\":\"三亚\",\"pickUpCityId\":\"460200\",\"pickUpLandmarkName\":\"凤凰机场\","
                + "\"dropOffCityName\":\"三亚\",\"dropOffCityId\":\"460200\",\"dropOffLandmarkName\":\"凤凰机场\","
                + "\"diffPlace\":\"0\",\"pickUpTimeStamp\":\"" + pick + "\",\"dropOffTimeStamp\":\"" + drop + "\","
                + "\"pickUpMaxSelectedSpace\":\"30\",\"pickUpAndDropOffMinHours\":\"2\","
                + "\"pickUpMinHour\":\"08:00\",\"pickUpMaxHour\":\"20:00\","
                + "\"timeAlert\":{\"content\":\"非营业时间\",\"officeTimes\":[{\"weekStart\":\"1\",\"weekEnd\":\"7\","
                + "\"pickUpTimeStart\":\"09:00\",\"pickUpTimeEnd\":\"18:00\",\"dropOffTimeStart\":\"09:00\",\"dropOffTimeEnd\":\"18:00\"}]},"
                + "\"holidayAlerts\":[{\"content\":\"节假日\",\"timeStart\":\"" + dropDay + " 00:00\",\"timeEnd\":\"" + dropDay + " 23:59\"}]}");
        Page.idle();
        assertEquals(TimeUtil.format(pick, "yyyy年M月d日 EEE HH:mm", Locale.CHINA), text(R.id.pickupDateTv));
        assertEquals("2天", text(R.id.dayCountTv));
        // 10:00 falls inside the 09:00 to 18:00 office hours, so the out-of-hours notice stays
        // hidden.
        assertEquals(View.GONE, popupView(R.id.searchDesc1Tv).getVisibility());
        assertEquals("节假日", text(R.id.searchDesc2Tv));

        popupView(R.id.pickupDateTv).performClick();
        Page.idle();
        View wheels = popupView(R.id.pickupDateWheelLayout);
        assertEquals(View.VISIBLE, wheels.getVisibility());
        WheelView day = wheels.findViewById(R.id.date_wv);
        WheelView hour = wheels.findViewById(R.id.hour_wv);
        assertEquals(31, Wheels.count(day));
        // The hour wheel runs from pickUpMinHour 08:00 to pickUpMaxHour 20:00, giving 13 entries.
        assertEquals(13, Wheels.count(hour));
        // Turning back two steps moves the pick-up from 10:00 to 08:00, i.e. 7200000 ms earlier.
        Wheels.turn(hour, -2);
        assertEquals("08", Wheels.current(hour));
        assertEquals(TimeUtil.format(pick - 7200000L, "yyyy年M月d日 EEE HH:mm", Locale.CHINA), text(R.id.pickupDateTv));
        // 08:00 is before the 09:00 office start, so the out-of-hours notice now shows.
        assertEquals(View.VISIBLE, popupView(R.id.searchDesc1Tv).getVisibility());

        popupView(R.id.pickupCityTv).performClick();
        // The city tap is answered on the same kept callback, with action "pickUpCity".
        assertEquals("pickUpCity", page.answer(id).getJSONObject("data").getString("action"));
        popupView(R.id.slideButton).performClick();
        // The slide button switches to returning elsewhere, which shows the return-city row and is
        // sent as diffPlace "1".
        assertEquals(View.VISIBLE, popupView(R.id.returnCityGroup).getVisibility());

        int before = page.results(id).size();
        popupView(R.id.searchTv).performClick();
        // Waits for exactly one message beyond those already counted and reads that new one.
        JSONObject sent = new JSONObject(page.await(id, before + 1).get(before).payload).getJSONObject("data");
        assertEquals("search", sent.getString("action"));
        assertEquals(String.valueOf(pick - 7200000L), sent.getString("pickUpTimeStamp"));
        assertEquals(String.valueOf(drop), sent.getString("dropOffTimeStamp"));
        assertEquals("1", sent.getString("diffPlace"));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Subscribe
    public void onSearchEvent(RentCarSearchParams params) {
        posted.add(params.action);
    }

    private static String times(long pick, long drop) {
        // The minimum rental is four hours, which the later drop-off checks rely on.
        return "\"pickUpCityName\":\"三亚\",\"dropOffCityName\":\"三亚\",\"pickUpAndDropOffMinHours\":\"4\","
                + "\"pickUpTimeStamp\":\"" + pick + "\",\"dropOffTimeStamp\":\"" + drop + "\"";
    }

    @Test
    public void pageLimitsBoundTheTimesAndClosingCancels() throws Exception {
        EventBus.getDefault().register(this);
        SearchCarLinkParams config = new SearchCarLinkParams();
        // The page's default pick-up is 11:00 three days ahead; it replaces a pick-up time that
        // has already passed.
        config.pickUpDefaultTimestamp = String.valueOf(daysAhead(3, 11));
        CrcLocalStorage.getInstance().setConfig(config);
        // a past pick-up gives way to the default one; the rental is cut to the longest one
        String id = page.exec("CarListPageTitlePlugin", "crcRentCarSettingAlert", "{" + times(daysAhead(-1, 10), daysAhead(20, 10))
                + ",\"pickUpAndDropOffMaxDays\":\"7\",\"maxTimestamp\":\"" + daysAhead(30, 20) + "\"}");
        Page.idle();
        String format = "yyyy年M月d日 EEE HH:mm";
        assertEquals(TimeUtil.format(daysAhead(3, 11), format, Locale.CHINA), text(R.id.pickupDateTv));
        assertEquals(TimeUtil.format(daysAhead(10, 11), format, Locale.CHINA), text(R.id.returnDateTv));
        assertEquals("7天", text(R.id.dayCountTv));
        popupView(R.id.returnDateTv).performClick();
        Page.idle();
        WheelView returnDay = popupView(R.id.returnDateWheelLayout).findViewById(R.id.date_wv);
        // Return days run from day 3 to day 10, giving 8 entries.
        assertEquals(8, Wheels.count(returnDay));
        // Two steps back lands on day 8, so the rental is now 5 days.
        Wheels.turn(returnDay, -2);
        assertEquals(TimeUtil.format(daysAhead(8, 11), format, Locale.CHINA), text(R.id.returnDateTv));
        assertEquals("5天", text(R.id.dayCountTv));

        int answered = page.results(id).size();
        popupView(R.id.outV).performClick();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // Tapping outside closes the popup and posts a cancel event, and the page gets no message
        // for it.
        assertTrue(posted.contains(RentCarSearchParams.ACTION_CANCEL));
        assertEquals(answered, page.results(id).size());

        // a drop-off too soon after the pick-up is moved to the shortest rental
        id = page.exec("CarListPageTitlePlugin", "crcRentCarSettingAlert", "{" + times(daysAhead(4, 10), daysAhead(4, 11)) + "}");
        Page.idle();
        assertEquals(TimeUtil.format(daysAhead(4, 14), format, Locale.CHINA), text(R.id.returnDateTv));
        assertEquals("4小时", text(R.id.dayCountTv));
        popupView(R.id.searchTv).performClick();
        // The new call has a new id, so its first message is this search.
        JSONObject sent = new JSONObject(page.await(id, 1).get(0).payload).getJSONObject("data");
        assertEquals(String.valueOf(daysAhead(4, 14)), sent.getString("dropOffTimeStamp"));

        // the popup goes with its page
        page.exec("CarListPageTitlePlugin", "crcRentCarSettingAlert", "{" + times(daysAhead(4, 10), daysAhead(6, 10)) + "}");
        Page.idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Destroying the activity must dismiss its popup; closeAll later skips this
        // already-destroyed activity.
        page.controller.pause().stop().destroy();
        Page.idle();
        assertFalse(popup.isShowing());
    }
}
