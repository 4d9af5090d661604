/*
 * Drives the screenshot-to-share flow end to end under Robolectric with native graphics, so
 * bitmaps are really drawn and encoded. Each test starts a local BackendServer that serves two QR
 * images and two share cards told apart by path, installs a fake media store and starts
 * HomeActivity. Tests then save images into the store, poll for the ShareImageDialog, check which
 * requests reached the server, click panel entries, and talk to pages through Page's exec and
 * answer. The network config must point at the server before the activity is built, so that every
 * request the flow makes reaches it.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentafen.m.R;
import com.zentafen.m.feature.home.HomeActivity;
import com.zentafen.m.feature.share.ShareImageDialog;
import com.zentafen.m.network.NetworkConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.List;

import server.BackendServer;

/**
 * A screenshot saved to the media store while the app is in front ends in the share panel:
 * HomeActivity's detector sees it, ScreenshotPoster posts it, the page in front asks the server
 * for its share card (getShareData), draws the card and opens the image share panel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotShareTest {
    /**
     * Gives each test a fresh directory for the saved image files, which is deleted after the
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;
    private FakeMediaStore mediaStore;
    private ActivityController<HomeActivity> home;

    @Before
    public void startHome() throws Exception {
        // Port 0 lets the server take any free port, so the host handed to NetworkConfig has to
        // come from getBaseUrl rather than a fixed address.
        server = BackendServer.start(0);
        NetworkConfig.setEnv(NetworkConfig.ENV_CUSTOM);
        NetworkConfig.setCustomHost(server.getBaseUrl());
        // The two QR images differ, so the tests can tell which share card was used by which image
        // path was fetched.
        server.putFile("/img/qr-home.png", png(Color.BLACK));
        server.putFile("/img/qr-trip.png", png(Color.BLUE));
        // The cards differ only by path and QR image; in these tests the home screen gets the
        // /zijia/ card and a /trip/ page gets the /trip/ card.
        server.add("share_cards", "{\"path\":\"/zijia/\",\"shareText\":\"扫码一起自驾\",\"qrCodeUrl\":\"/img/qr-home.png\"}");
        server.add("share_cards", "{\"path\":\"/trip/\",\"shareText\":\"扫码看行程\",\"qrCodeUrl\":\"/img/qr-trip.png\"}");
        // The fake store is installed before HomeActivity is set up, so the detector that the
        // activity starts watches this store.
        mediaStore = FakeMediaStore.install();
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        Page.idle();
    }

    @After
    public void close() {
        // Teardown runs in the reverse order of setup: the pages close first, then home, and the
        // server stops last.
        Page.closeAll();
        home.pause().stop().destroy();
        server.stop();
    }

    /**
     * Makes a 60x60 PNG of one colour; PNG is lossless, so the quality value of 100 has no effect
     * on the bytes.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private void save(String name, String bucket) throws Exception {
        // The image is screen-sized, but only the name and bucket decide whether the flow treats
        // it as a screenshot, as the first test shows.
        Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.RED);
        mediaStore.saveImage(folder.getRoot(), name, bucket, shot);
    }

    /** The image share panel once it shows, or null after millis. */
    private static ShareImageDialog awaitPanel(long millis) throws InterruptedException {
        // Polls until the deadline passes. Each round idles the page's work and checks the latest
        // dialog, and the 30 ms sleep gives background work (network, card drawing) time to
        // progress. A dialog of another type, or one not yet showing, keeps the loop waiting.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Page.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof ShareImageDialog && dialog.isShowing()) {
                return (ShareImageDialog) dialog;
            }
            Thread.sleep(30);
        }
        return null;
    }

    private static void click(Dialog panel, String name) {
        // Finds the entry by its label text. getText returns a CharSequence, hence contentEquals.
        // If no label matches, an AssertionError is thrown, so a missing entry fails the test
        // instead of being skipped silently.
        LinearLayout items = panel.findViewById(R.id.share_dialog_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (name.contentEquals(((TextView) items.getChildAt(i).findViewById(R.id.share_item_name)).getText())) {
                items.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no entry " + name);
    }

    @Test
    public void homeScreenshotOpensThePanelAndFeedbackGetsTheImage() throws Exception {
        save("IMG_20240501_101010", "Camera");
        // A camera photo must not trigger the panel; after one second of polling, null proves that
        // no panel appeared.
        assertNull(awaitPanel(1000));

        save("Screenshot_20240501_101011", "Screenshots");
        // This wait is longer because the panel appears only after the share-data POST, the QR
        // download and the card drawing.
        ShareImageDialog panel = awaitPanel(10000);
        assertNotNull(panel);
        List<String> requests = server.requests();
        assertTrue(requests.contains("POST /app/shareData"));
        assertTrue(requests.contains("GET /img/qr-home.png"));
        assertEquals(3, ((LinearLayout) panel.findViewById(R.id.share_dialog_items)).getChildCount());
        // The drawn card is kept so its size can be compared with the image that the feedback page
        // receives later.
        Bitmap card = ((BitmapDrawable) ((ImageView) panel.findViewById(R.id.share_image_preview)).getDrawable()).getBitmap();

        click(panel, home.get().getString(R.string.share_suggest));
        Page.idle();
        // The feedback page is opened with from=screenshot in addition to ref=kefu, which sets it
        // apart from opening feedback through the share plugin.
        String feedbackUrl = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("param_url");
        assertEquals(NetworkConfig.getBaseUrl() + "/w/suggest/?ref=kefu&from=screenshot", feedbackUrl);

        Page feedback = Page.open(feedbackUrl);
        String id = feedback.exec("SharePlugin", "getScreenshotImage");
        // The data is base64 JPEG. JPEG is lossy, so only the width and height are compared with
        // the card, not the pixels.
        byte[] jpeg = Base64.decode(feedback.answer(id).getString("data"), Base64.DEFAULT);
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(card.getWidth(), sent.getWidth());
        assertEquals(card.getHeight(), sent.getHeight());
        // the image is handed over once
        assertEquals(-1, feedback.answer(feedback.exec("SharePlugin", "getScreenshotImage")).getInt("status"));
    }

    @Test
    public void screenshotOfAPageTellsTheListeningPageHowTheShareWent() throws Exception {
        // Pausing home leaves the opened /trip/ page in front, so the screenshot is handled by
        // that page and its card.
        home.pause();
        Page page = Page.open("https://m.example.com/trip/list.html");
        String id = page.exec("SharePlugin", "onScreenshotShared");
        // A kept callback stays registered, so it can report every later share.
        assertTrue(page.last(id).keep);

        save("Screenshot_20240501_101500", "Screenshots");
        ShareImageDialog panel = awaitPanel(10000);
        assertNotNull(panel);
        assertTrue(server.requests().contains("GET /img/qr-trip.png"));
        assertFalse(server.requests().contains("GET /img/qr-home.png"));

        click(panel, page.activity.getString(R.string.share_wechat));
        // The callback's second message carries the share outcome. It reports fail for the WeChat
        // entry (platform wxsession), and the callback stays kept for later screenshots.
        JSONObject shared = new JSONObject(page.await(id, 2).get(1).payload);
        assertEquals("fail", shared.getString("state"));
        assertEquals("wxsession", shared.getString("platform"));
        assertTrue(page.last(id).keep);
    }
}
