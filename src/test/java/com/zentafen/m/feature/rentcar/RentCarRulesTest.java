/*
 * Checks the rules behind the rent-car search, run under the Asia/Shanghai default zone.
 * CrcLocalStorage must clamp stored times to a config and build the search, city and landmark
 * URLs. The office-hours, holiday and limit-hours alerts must cover their windows, and the
 * duration text must round as expected. setZone saves the JVM default zone and replaces it before
 * each test, and restoreZone puts it back afterwards. This matters because daysAhead, next and the
 * formatted times all use the default zone. Every time is built relative to now, so the checks
 * hold whatever day they run.
 */
package com.zentafen.m.feature.rentcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.calneno.common.util.TimeUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

/** The rules the rent-car search rests on: the stored search and its limits, alerts and durations. */
@RunWith(RobolectricTestRunner.class)
public class RentCarRulesTest {
    /**
     * An hour is 3,600,000 ms, so DAY is 86,400,000 ms.
     */
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;
    /**
     * This holds the default zone found before each test, so restoreZone can put it back even when
     * the test fails.
     */
    private TimeZone zone;

    @Before
    public void setZone() {
        // The current default is read first, because setting it to Shanghai before saving it would
        // lose the original.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(Wheels.SHANGHAI);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Returns today's date moved by the given days, at hour:minute with seconds and milliseconds
     * zeroed, in the default zone. For example, daysAhead(0, 10, 0) is 10:00 today, even if that
     * time has already passed.
     */
    static long daysAhead(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The next given weekday (Calendar.MONDAY...) after today, at the time. */
    private static long next(int weekday, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // Counting starts from tomorrow, so today never counts even when it is the wanted weekday.
        // At most six more days are added. On a Monday, next(MONDAY, 12, 0) is the Monday seven
        // days ahead.
        c.setTimeInMillis(daysAhead(1, hour, minute));
        while (c.get(Calendar.DAY_OF_WEEK) != weekday) {
            c.add(Calendar.DATE, 1);
        }
        return c.getTimeInMillis();
    }

    @Test
    public void storedTimesAreClampedToTheConfig() {
        CrcLocalStorage storage = CrcLocalStorage.getInstance();
        SearchCarLinkParams config = new SearchCarLinkParams();
        config.minTimestamp = String.valueOf(daysAhead(1, 9, 0));
        config.maxTimestamp = String.valueOf(daysAhead(10, 18, 5));
        config.pickUpDefaultTimestamp = String.valueOf(daysAhead(2, 10, 0));
        config.dropOffDefaultTimestamp = String.valueOf(daysAhead(4, 10, 0));
        // The config allows a pick-up at most 5 days after the minimum, and requires at least 4
        // hours between pick-up and drop-off.
        config.pickUpMaxSelectedSpace = "5";
        config.pickUpAndDropOffMinHours = "4";
        config.pickUpCityCode = "110100";
        config.pickUpCityName = "北京";
        config.pickUpLandmarkId = "77";
        config.pickUpLandmarkName = "首都机场";
        storage.setConfig(config);

        assertEquals(daysAhead(1, 9, 0), storage.getMinPickTime());
        // getMaxDropTime returns 18:00 for the configured 18:05, so minutes beyond that are cut
        // rather than kept as stored.
        assertEquals(daysAhead(10, 18, 0), storage.getMaxDropTime());
        // too early: the default pick-up, with the default rental after it
        storage.setTimes(daysAhead(0, 10, 0), daysAhead(0, 12, 0));
        assertEquals(daysAhead(2, 10, 0), storage.getPickTime());
        // Day 4 minus day 2 is a two-day rental. The drop-off keeps that span, not the two hours
        // that were requested.
        assertEquals(daysAhead(4, 10, 0), storage.getDropTime());
        // too late: cut to the last pick-up (5 days after the first) and the last drop-off
        storage.setTimes(daysAhead(8, 10, 0), daysAhead(12, 10, 0));
        // Day 6 at 9:00 is the minimum pick-up (day 1 at 9:00) plus pickUpMaxSelectedSpace, 5
        // days. The day-12 drop-off is cut to the maximum, day 10 at 18:00.
        assertEquals(daysAhead(6, 9, 0), storage.getPickTime());
        assertEquals(daysAhead(10, 18, 0), storage.getDropTime());
        // inside: kept, and the config's place doesn't replace one the user chose
        storage.setTimes(daysAhead(3, 11, 30), daysAhead(5, 9, 10));
        // Day 3 at 11:30 to day 5 at 9:10 lies within the bounds and is far more than 4 hours
        // long, so both times come back unchanged.
        assertEquals(daysAhead(3, 11, 30), storage.getPickTime());
        assertEquals(daysAhead(5, 9, 10), storage.getDropTime());
        // The first setConfig stored a city name in preferences. A second setConfig with another
        // name must leave that stored name in place.
        config.pickUpCityName = "上海";
        storage.setConfig(config);
        assertEquals("北京", CrcLocalStorage.getPref(CrcLocalStorage.GET_CITY_NAME_KEY));
    }

    @Test
    public void searchCityAndLandmarkUrlsCarryTheStoredSearch() throws Exception {
        CrcLocalStorage storage = CrcLocalStorage.getInstance();
        // The URL takes its times from setTimes and its city from the preferences saved just
        // below.
        storage.setTimes(daysAhead(3, 10, 0), daysAhead(5, 10, 0));
        CrcLocalStorage.savePref(CrcLocalStorage.GET_CITY_CODE_KEY, "110100");
        CrcLocalStorage.savePref(CrcLocalStorage.GET_CITY_NAME_KEY, "北京");
        JSONObject extras = new JSONObject();
        Uri search = Uri.parse(CrcLocalStorage.buildSearchUrl(extras));
        assertEquals("/zijia/book/search", search.getPath());
        assertEquals("北京", search.getQueryParameter("pcname"));
        // This test saves no landmark, so plid comes out as DEFAULT_LANDMARK_ID.
        assertEquals(CrcLocalStorage.DEFAULT_LANDMARK_ID, search.getQueryParameter("plid"));
        assertEquals(TimeUtil.format(daysAhead(3, 10, 0), "yyyy/MM/dd HH:mm"), search.getQueryParameter("ptime"));
        assertEquals(TimeUtil.format(daysAhead(5, 10, 0), "yyyy/MM/dd HH:mm"), search.getQueryParameter("dtime"));
        // The other-place flag is not set yet, so no return-city parameter appears.
        assertNull(search.getQueryParameter("dccode"));
        // buildSearchUrl also writes the pick-up time into the extras it is given, as milliseconds
        // under pick_date.
        assertEquals(daysAhead(3, 10, 0), extras.getLong("pick_date"));

        // With the other-place flag on, the saved return city goes into the URL as dccode and
        // dcname.
        storage.setOPlace(true);
        CrcLocalStorage.savePref(CrcLocalStorage.RETURN_CITY_CODE_KEY, "310100");
        CrcLocalStorage.savePref(CrcLocalStorage.RETURN_CITY_NAME_KEY, "上海");
        // src=app reaches the URL as a query parameter. x=1=2, which has a second equals sign,
        // gives no x parameter at all. The empty bad= is not checked.
        storage.extraParams = "src=app&bad=&x=1=2";
        search = Uri.parse(CrcLocalStorage.buildSearchUrl(new JSONObject()));
        assertEquals("310100", search.getQueryParameter("dccode"));
        assertEquals("上海", search.getQueryParameter("dcname"));
        assertEquals("app", search.getQueryParameter("src"));
        assertNull(search.getQueryParameter("x"));

        // getCityPickerUrl(false) asks for the drop-off city, so the URL carries type=drop and
        // also the oplace flag set above.
        Uri city = Uri.parse(CrcLocalStorage.getCityPickerUrl(false));
        assertEquals("/zijia/book/city", city.getPath());
        assertEquals("drop", city.getQueryParameter("type"));
        assertEquals("true", city.getQueryParameter("oplace"));
        // getLandmarkUrl(false) takes the return city code 310100, while getLandmarkUrl(true)
        // takes the pick-up city code 110100.
        Uri land = Uri.parse(CrcLocalStorage.getLandmarkUrl(false));
        assertEquals("/zijia/book/city/land", land.getPath());
        assertEquals("310100", land.getQueryParameter("cityCode"));
        assertEquals("110100", Uri.parse(CrcLocalStorage.getLandmarkUrl(true)).getQueryParameter("cityCode"));
    }

    @Test
    public void officeHoursFollowTheLocalWeekdayAndClock() {
        // weekStart 1 and weekEnd 5 cover Monday to Friday, since Monday and Friday fall inside
        // and Saturday outside. Calendar numbers Monday as 2, so the rule does not use Calendar's
        // day numbers.
        OfficeTime weekdays = new OfficeTime();
        weekdays.weekStart = "1";
        weekdays.weekEnd = "5";
        weekdays.pickUpTimeStart = "07:00";
        weekdays.pickUpTimeEnd = "21:00";
        weekdays.dropOffTimeStart = "09:00";
        weekdays.dropOffTimeEnd = "18:00";
        OfficeHoursRule rule = new OfficeHoursRule();
        rule.content = "非营业时间";
        rule.officeTimes = Collections.singletonList(weekdays);
        long mondayNoon = next(Calendar.MONDAY, 12, 0);

        // The first argument is the pick-up time and the second the drop-off time. Friday at 21:00
        // still counts as inside, so the end of the pick-up window is included.
        assertFalse(rule.isOutsideOfficeHours(next(Calendar.MONDAY, 7, 30), mondayNoon));
        assertFalse(rule.isOutsideOfficeHours(next(Calendar.FRIDAY, 21, 0), mondayNoon));
        // 6:50 is before the 07:00 pick-up start, and Saturday is outside the weekdays. A Tuesday
        // 8:00 drop-off is before the 09:00 drop-off start.
        assertTrue(rule.isOutsideOfficeHours(next(Calendar.MONDAY, 6, 50), mondayNoon));
        assertTrue(rule.isOutsideOfficeHours(next(Calendar.SATURDAY, 12, 0), mondayNoon));
        assertTrue(rule.isOutsideOfficeHours(mondayNoon, next(Calendar.TUESDAY, 8, 0)));
        // With empty content the rule reports nothing, even for a Sunday pick-up at 3:00.
        rule.content = "";
        assertFalse(rule.isOutsideOfficeHours(next(Calendar.SUNDAY, 3, 0), mondayNoon));
    }

    @Test
    public void holidayAndFourHourAlertsCoverTheirWindows() {
        HolidayAlert holiday = new HolidayAlert();
        holiday.content = "春节";
        // The holiday window has minute precision and both ends are included: from day 3 at 0:00
        // through day 5 at 23:59, but not day 6 at 0:00.
        holiday.timeStart = TimeUtil.format(daysAhead(3, 0, 0), "yyyy-MM-dd HH:mm");
        holiday.timeEnd = TimeUtil.format(daysAhead(5, 23, 59), "yyyy-MM-dd HH:mm");
        assertTrue(holiday.isActiveAt(daysAhead(3, 0, 0)));
        assertTrue(holiday.isActiveAt(daysAhead(5, 23, 59)));
        assertFalse(holiday.isActiveAt(daysAhead(6, 0, 0)));
        assertFalse(holiday.isActiveAt(daysAhead(2, 23, 59)));

        LimitHoursRule soon = new LimitHoursRule();
        soon.content = "4小时内取车请致电门店";
        soon.limitHours = "4";
        long now = TimeUtil.currentTimeMillis();
        // A pick-up counts as inside the window only if it is in the future and within limitHours
        // of now. With 4 hours, 3 hours ahead is inside, while 5 hours ahead and one hour ago are
        // both outside.
        assertTrue(soon.isInLimitWindow(now + 3 * HOUR));
        assertFalse(soon.isInLimitWindow(now + 5 * HOUR));
        assertFalse(soon.isInLimitWindow(now - HOUR));
        // With an empty limitHours the window never holds, even one hour ahead.
        soon.limitHours = "";
        assertFalse(soon.isInLimitWindow(now + HOUR));
    }

    @Test
    public void limitWindowFollowsTheConfiguredHours() {
        LimitHoursRule rule = new LimitHoursRule();
        rule.content = "2小时内取车请致电门店";
        rule.limitHours = "2";
        long now = TimeUtil.currentTimeMillis();
        assertTrue(rule.isInLimitWindow(now + HOUR));
        assertFalse(rule.isInLimitWindow(now + 3 * HOUR));
    }

    @Test
    public void durationTextRoundsStartedHoursUp() {
        Context context = RuntimeEnvironment.getApplication();
        long start = daysAhead(1, 10, 0);
        // Any started hour counts as a whole hour, so 61 minutes gives 2 hours. Likewise 23.5
        // hours, tested below, rounds up to a full day.
        assertEquals("2小时", CrcLocalStorage.formatDuration(context, start, start + 61 * 60000L, true));
        // 25 hours is one day and one hour. getDurationText puts a line break between the two
        // parts, while formatDuration with false joins them.
        assertEquals("1天\n1小时", CrcLocalStorage.getDurationText(context, start, start + 25 * HOUR));
        assertEquals("1天1小时", CrcLocalStorage.formatDuration(context, start, start + 25 * HOUR, false));
        assertEquals("1天", CrcLocalStorage.formatDuration(context, start, start + DAY - 30 * 60000L, true));
        assertEquals("3天", CrcLocalStorage.formatDuration(context, start, start + 3 * DAY, true));
        assertEquals("0小时", CrcLocalStorage.formatDuration(context, start, start, true));
    }
}
