/*
 * Drives the home screen's launch pop-ups through LaunchFlow and judges each step by the dialog
 * that ShadowDialog recorded last: the first-start guide pager, the splash advert with its
 * countdown, the pop-up advert that follows it, and the return to the foreground. Adverts are
 * seeded by serving JSON and PNG images from flow.server, requesting them once and polling
 * AdvertLoader's private cachedData until every image is on disk; after that the advert endpoint
 * is made to fail. The scheduling test calls AdvertLoader.shouldShow and isValidAdvert directly,
 * against a clock pinned with TimeUtil.syncTime.
 */
package com.zentafen.m.feature.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calneno.common.util.TimeUtil;
import com.zentafen.m.R;
import com.zentafen.m.feature.browser.BrowserActivity;
import com.zentafen.m.feature.home.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import server.BackendServer;

/** The launch pop-ups of the home screen: the intro guide and the adverts. */
@RunWith(RobolectricTestRunner.class)
public class LaunchPopupTest {
    /**
     * Each test creates its own instance because the flag passed to LaunchFlow differs between
     * tests; tearDown closes it without a null check, so every test assigns it first.
     */
    private LaunchFlow flow;

    @After
    public void tearDown() {
        flow.close();
    }

    @Test
    public void firstStartShowsTheGuideUntilItsLastPageIsLeft() throws Exception {
        flow = new LaunchFlow(false);
        flow.startToHome();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LaunchDialog);
        assertTrue(dialog.isShowing());
        ViewPager pager = dialog.findViewById(R.id.guidePager);
        // Four guide pages, so index 3 is the last one.
        assertEquals(4, pager.getAdapter().getCount());

        // Passing false skips the smooth scroll, so the current item changes at once.
        pager.setCurrentItem(3, false);
        LaunchFlow.settle(100);
        View go = null;
        // The pager keeps neighbouring pages as children too, so several guide_go_btn views can
        // exist; exactly one of them is expected to be visible, and the null check fails the test
        // if a second one turns up.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.guide_go_btn);
            if (button.getVisibility() == View.VISIBLE) {
                assertEquals(null, go);
                go = button;
            }
        }
        // If no child shows its button, go is still null and this line fails the test with a
        // NullPointerException.
        go.performClick();
        LaunchFlow.idle();
        assertFalse(dialog.isShowing());
        // Leaving the last page persists the guide state, so shouldShowGuide turns false.
        assertFalse(GuideView.shouldShowGuide());

        // A second start to home records no new dialog, so the latest one is still the guide
        // instance.
        flow.startToHome();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void advertsFetchedOnOneStartShowOnTheNextOnlyOnceADay() throws Exception {
        flow = new LaunchFlow(true);
        // A splash advert of type first with id s1 (cached() reads it back as the splash advert)
        // and a pop advert p1, each active from one minute ago until 3600 seconds ahead.
        storeAdverts(3600, "first", "s1", "pop", "p1");
        flow.startToHome();
        // The wait requires the ad_img view as well as the LaunchDialog type.
        LaunchFlow.waitFor("splash advert", () -> ShadowDialog.getLatestDialog() instanceof LaunchDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.ad_img) != null);
        Dialog splash = ShadowDialog.getLatestDialog();
        TextView pass = splash.findViewById(R.id.ad_pass);
        // The label starts at 3 because storeAdverts writes time_out 3. One second of main-looper
        // time takes it to 2, so the countdown runs on main-looper delays.
        assertEquals("跳过 3", pass.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("跳过 2", pass.getText().toString());
        // Tapping ad_pass ends the splash before its countdown runs out.
        pass.performClick();
        LaunchFlow.idle();
        assertFalse(splash.isShowing());

        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof AdvertDialog);
        assertTrue(popup.isShowing());
        ViewPager pages = popup.findViewById(R.id.vp_advert);
        // Only one pop advert was stored, so the pager has one page.
        assertEquals(1, pages.getAdapter().getCount());
        LaunchFlow.settle(100);
        // A tap on the page starts BrowserActivity with the advert's link_url in param_url and
        // dismisses the pop-up.
        pages.getChildAt(0).performClick();
        Intent link = flow.awaitStarted(BrowserActivity.class);
        assertEquals("https://m.example/ad/p1", link.getStringExtra("param_url"));
        assertFalse(popup.isShowing());

        // This second start is on the same day, so the still-current pop-up shows that neither
        // advert appeared again.
        flow.startToHome();
        LaunchFlow.settle(300);
        assertSame(popup, ShadowDialog.getLatestDialog());
    }

    @Test
    public void splashAdvertShowsAgainWhenTheAppComesBackOnALaterDay() throws Exception {
        flow = new LaunchFlow(true);
        // Only a splash advert, active for three days, so the later jumps of the clock stay inside
        // its window.
        storeAdverts(3 * 86400, "first", "s2");
        flow.startToHome();
        LaunchFlow.waitFor("splash advert", () -> ShadowDialog.getLatestDialog() instanceof LaunchDialog);
        Dialog first = ShadowDialog.getLatestDialog();
        LaunchFlow.waitFor("advert image", () -> first.findViewById(R.id.ad_pass) != null);
        first.findViewById(R.id.ad_pass).performClick();
        LaunchFlow.idle();

        // Back within half an hour: nothing more.
        flow.background();
        // The app clock moves 600 seconds (ten minutes) ahead of the real one.
        TimeUtil.syncTime(System.currentTimeMillis() + 600 * 1000L);
        flow.foreground();
        LaunchFlow.settle(300);
        assertSame(first, ShadowDialog.getLatestDialog());

        // Back the next day: the splash advert again.
        flow.background();
        // The offset is taken from the real clock and is not added to the earlier ten minutes, so
        // the app clock now runs one day ahead, still within the three-day window.
        TimeUtil.syncTime(System.currentTimeMillis() + 86400 * 1000L);
        flow.foreground();
        LaunchFlow.waitFor("splash advert again", () -> ShadowDialog.getLatestDialog() != first
                && ShadowDialog.getLatestDialog() instanceof LaunchDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void advertsShowByTheirTimeTypeAndTimeWindow() throws Exception {
        flow = new LaunchFlow(true);
        Calendar now = Calendar.getInstance();
        // The clock is pinned to noon on a Wednesday. Relative to it: morning is earlier the same
        // day, yesterday is the evening before, monday opens the same week, lastWeek is the
        // Saturday before that Monday, firstOfMonth and lastMonth sit on either side of the month
        // start, and lastYearLate lies in the previous year.
        now.set(2026, Calendar.JUNE, 17, 12, 0, 0);
        now.set(Calendar.MILLISECOND, 0);
        TimeUtil.syncTime(now.getTimeInMillis());
        AdvertLoader loader = new AdvertLoader(null);
        long morning = at(2026, Calendar.JUNE, 17, 8);
        long yesterday = at(2026, Calendar.JUNE, 16, 23);
        long monday = at(2026, Calendar.JUNE, 15, 8);
        long lastWeek = at(2026, Calendar.JUNE, 13, 8);
        long firstOfMonth = at(2026, Calendar.JUNE, 1, 8);
        long lastMonth = at(2026, Calendar.MAY, 31, 23);
        long lastYearLate = at(2025, Calendar.DECEMBER, 31, 23);
        String[] types = {"day", "week", "month"};
        // Times inside the current period, so the advert is not shown again. For week, the Monday
        // of the same week still counts, and for month, the first of the month does.
        long[][] shownWithout = {{morning}, {morning, yesterday, monday}, {morning, monday, firstOfMonth}};
        // Times in an earlier period, so the advert shows again. A day advert also shows when it
        // was never shown, which is showedTime 0.
        long[][] shownWith = {{yesterday, lastYearLate, 0}, {lastWeek, lastYearLate}, {lastMonth, lastYearLate}};
        for (int i = 0; i < types.length; i++) {
            for (long shown : shownWithout[i]) {
                // The message joins the type and the time, so a failing case names itself.
                assertFalse(types[i] + " " + shown, loader.shouldShow(advert(types[i], shown)));
            }
            for (long shown : shownWith[i]) {
                assertTrue(types[i] + " " + shown, loader.shouldShow(advert(types[i], shown)));
            }
        }
        // "eveyone" shows on every start, except after a return to the foreground (a day then).
        assertTrue(loader.shouldShow(advert("eveyone", TimeUtil.currentTimeMillis() - 1000)));
        // With forceRefresh set, an "eveyone" advert follows the day rule: shown this morning
        // gives false, shown yesterday gives true.
        loader.forceRefresh = true;
        assertFalse(loader.shouldShow(advert("eveyone", morning)));
        assertTrue(loader.shouldShow(advert("eveyone", yesterday)));
        loader.forceRefresh = false;
        // A show time after now (the clock went back) waits.
        assertFalse(loader.shouldShow(advert("day", TimeUtil.currentTimeMillis() + 60000)));

        // Active from begin to end (seconds, begin included).
        long nowSeconds = TimeUtil.currentTimeMillis() / 1000;
        AdvertConfig.Advert advert = advert("day", 0);
        // With begin equal to the current second and end one second later, the advert is active. A
        // window that opens next second is not active yet, and one that ended a second ago is
        // over.
        long[][] windows = {{nowSeconds, nowSeconds + 1}, {nowSeconds + 1, nowSeconds + 9}, {nowSeconds - 9, nowSeconds - 1}};
        boolean[] active = {true, false, false};
        for (int i = 0; i < windows.length; i++) {
            advert.setBeginTime(windows[i][0]);
            advert.setEndTime(windows[i][1]);
            assertEquals(i + "", active[i], loader.isValidAdvert(advert));
        }

        // A stored advert whose time is over is not shown, and its image is deleted.
        Field dir = AdvertLoader.class.getDeclaredField("AD_DIR");
        dir.setAccessible(true);
        File image = new File((String) dir.get(null), "splash_old_old.png");
        // The folder may not exist in a fresh test run, and createNewFile would fail without it.
        image.getParentFile().mkdirs();
        assertTrue(image.createNewFile());
        // The window left on the advert is the last one from the loop, {now-9, now-1}, so this
        // stored splash advert has already expired.
        advert.setImgPath(image.getAbsolutePath());
        AdvertConfig config = new AdvertConfig();
        config.setSplashAdvert(advert);
        HomeActivity home = flow.startToHome();
        List<String> shown = new ArrayList<>();
        // LauncherAdvert is a singleton, so a recording view is swapped in to capture which
        // callback handleAdvertData chooses. An expired splash gives only onNoAdvertToShow.
        LauncherAdvert.getInstance().withView(new LauncherAdvert.AdvertView() {
            public void onShowSplash(AdvertConfig.Advert a) { shown.add("splash"); }
            public void onShowPopups(List<AdvertConfig.Advert> popups) { shown.add("pop"); }
            public void onNoAdvertToShow() { shown.add("none"); }
        }).handleAdvertData(config);
        LaunchFlow.idle();
        assertEquals(Arrays.asList("none"), shown);
        assertFalse(image.exists());
        // The home activity goes back in as the view so the singleton does not keep the recorder.
        LauncherAdvert.getInstance().withView(home);
    }

    /**
     * Calendar.set leaves the milliseconds of the current instant in place, which does not matter
     * for hour-level comparisons. The month argument is zero-based.
     */
    private static long at(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hour, 0, 0);
        return calendar.getTimeInMillis();
    }

    private static AdvertConfig.Advert advert(String timeType, long shownAt) {
        AdvertConfig.Advert advert = new AdvertConfig.Advert();
        // The time type is upper-cased to match the enum constant name; an unknown name makes
        // valueOf throw IllegalArgumentException.
        advert.setTimeType(AdvertConfig.Advert.TimeType.valueOf(timeType.toUpperCase()));
        advert.setShowedTime(shownAt);
        return advert;
    }

    /**
     * Adverts (type, id pairs, "day" ones active for the given seconds) as the splash screen of an
     * earlier start fetched and downloaded them; the starts after it cannot reach the advert
     * server, so the stored adverts are what they show.
     */
    private void storeAdverts(long seconds, String... typesAndIds) throws Exception {
        // Epoch seconds. Begin is set 60 seconds back so the advert is already active, because
        // begin is inclusive.
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < typesAndIds.length; i += 2) {
            // The image is served at the same path that img_url names in the JSON. Because i steps
            // by 2, each advert gets a different fill value.
            flow.server.putFile("/ads/" + typesAndIds[i + 1] + ".png", png(0xff3366cc + i));
            flow.server.add("adverts", advert(typesAndIds[i], typesAndIds[i + 1], now - 60, now + seconds, "day"));
        }
        LauncherAdvert.getInstance().requestAdvert(false);
        // The wait calls getSplashAdvert() without a null check, so every call to storeAdverts
        // must include a first (splash) pair.
        LaunchFlow.waitFor("advert images", () -> cached() != null
                && new File(cached().getSplashAdvert().getImgPath()).exists()
                && cached().getPopAdverts().stream().allMatch(pop -> new File(pop.getImgPath()).exists()));
        // Once the images are on disk, the advert endpoint answers 502 with an empty body.
        flow.server.route("/api/get_mobile_ad_v2.php", request -> new BackendServer.Answer(502, "text/plain", new byte[0]));
    }

    /**
     * Reads LauncherAdvert's private loader and then its cachedData. Reflection failures are
     * rethrown unchecked so the method can be used inside the wait lambdas.
     */
    private static AdvertConfig cached() {
        try {
            Field loader = LauncherAdvert.class.getDeclaredField("loader");
            loader.setAccessible(true);
            Field data = AdvertLoader.class.getDeclaredField("cachedData");
            data.setAccessible(true);
            return (AdvertConfig) data.get(loader.get(LauncherAdvert.getInstance()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds the JSON by plain string concatenation with no escaping, so ids and types must not
     * contain quotes. begin and end are epoch seconds, and time_out 3 feeds the splash countdown.
     */
    private static String advert(String type, String id, long begin, long end, String timeType) {
        return "{\"type\":\"" + type + "\",\"aid\":\"" + id + "\",\"begin_time\":" + begin + ",\"end_time\":" + end
                + ",\"img_url\":\"/ads/" + id + ".png\",\"link_url\":\"https://m.example/ad/" + id
                + "\",\"time_out\":3,\"time_type\":\"" + timeType + "\"}";
    }

    private static byte[] png(int argb) throws Exception {
        // A 60 by 100 image filled with one ARGB value, then encoded as PNG with ImageIO.
        BufferedImage image = new BufferedImage(60, 100, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 100; y++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
