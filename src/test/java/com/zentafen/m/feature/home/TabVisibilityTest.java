/*
 * Starts the app to its home screen, selects the account tab and checks that the MineFragment
 * shown is the visible page and the screenshot monitor's top page. A posted screenshot event must
 * then cause exactly one share-data request to the backend.
 */
package com.zentafen.m.feature.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.zentafen.m.feature.home.tab.BottomTabManager;
import com.zentafen.m.feature.launch.LaunchFlow;
import com.zentafen.m.feature.mine.MineFragment;
import com.zentafen.m.feature.share.ScreenShotEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import screenshot.ScreenShotMonitor;

/** Page visibility of a native tab page shown by the bottom tabs, and who answers a screenshot. */
@RunWith(RobolectricTestRunner.class)
public class TabVisibilityTest {

    @Test
    public void selectedAccountTabIsTheVisiblePageAndAloneAnswersAScreenshot() throws Exception {
        LaunchFlow flow = new LaunchFlow(true);
        try {
            flow.startToHome();
            BottomTabManager.findTabViewById("account").performClick();
            LaunchFlow.idle();
            MineFragment mine = (MineFragment) BottomTabManager.getInstance().getCurrentFragment(false);
            assertSame(mine, ScreenShotMonitor.getInstance().getTopPage());
            assertTrue(mine.isPageVisible());
            assertTrue(mine.isTopVisible());

            // HomeActivity and MineFragment both receive the event: one share-data request only.
            ScreenShotEvent shot = new ScreenShotEvent();
            shot.setBitmap(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
            EventBus.getDefault().post(shot);
            // Waits for the first request, then keeps the looper running 500 ms so a second one,
            // if any, is counted too.
            LaunchFlow.waitFor("no answer", () -> shareRequests(flow) > 0);
            LaunchFlow.settle(500);
            assertEquals(1, shareRequests(flow));
        } finally {
            // Always closes the flow so the server and singletons do not reach the next test.
            flow.close();
        }
    }

    private static long shareRequests(LaunchFlow flow) {
        // Counts recorded requests whose text contains the share-data path.
        return flow.server.requests().stream().filter(r -> r.contains("/app/shareData")).count();
    }
}
