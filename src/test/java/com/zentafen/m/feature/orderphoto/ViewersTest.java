/*
 * Robolectric tests for the media viewer and the photo browser, each using a fresh PhotoFlow
 * harness that starts activities, waits for the intents they fire and gives access to the app and
 * a local BackendServer. An Events subscriber on the default EventBus records the event codes the
 * viewer posts, so tests can check their order. Tests click real views, read the newest dialog
 * from ShadowDialog and check titles, clipboard text, result intents and the cookies the server
 * receives. The browser tests supply their album as a JSON array stored with SpUtil under the
 * activity's TAG: a title, a photo list and a show index.
 */
package com.zentafen.m.feature.orderphoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calneno.common.util.ClipboardUtils;
import com.calneno.common.util.SpUtil;
import com.zentafen.app.util.UrlRouter;
import com.zentafen.m.R;
import com.zentafen.m.feature.imageviewer.PhotosBrowserPluginActivity;
import com.zentafen.m.feature.mediaviewer.MediaType;
import com.zentafen.m.feature.mediaviewer.MediaViewerAlbum;
import com.zentafen.m.feature.mediaviewer.MediaViewerItem;
import com.zentafen.m.feature.mediaviewer.MediaViewerPluginActivity;
import com.zentafen.m.feature.orderphoto.v2.upload.OrderPhotoUploadActivity;
import com.zentafen.m.model.PhotosPluginInfo;
import com.zentafen.m.view.dialog.MenuDialog;

import org.apache.cordova.util.CookieUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import server.BackendServer;

/** Job 5: the media viewer (from a label's samples, and with a photo's EXIF), and the photo browser. */
@RunWith(RobolectricTestRunner.class)
public class ViewersTest {
    /**
     * Built in setUp and closed in tearDown, so no activity, server route or stored state carries
     * over between tests.
     */
    private PhotoFlow flow;
    /**
     * JUnit creates a new test instance per method, so each test gets its own empty code list.
     */
    private final Events events = new Events();

    /** What the viewer posts: each item's event code at the time it arrives. */
    public static class Events {
        /**
         * Codes are kept in arrival order, so a test can assert the exact sequence of posts.
         */
        final List<Integer> codes = new ArrayList<>();

        @Subscribe
        public void onItem(MediaViewerItem item) {
            // Only the code is stored, not the item, so later changes to the same item object
            // cannot rewrite what was recorded.
            codes.add(item.getEvent());
        }
    }

    @Before
    public void setUp() throws Exception {
        flow = new PhotoFlow();
        // The default EventBus is process-wide, so registering here and unregistering in tearDown
        // keeps subscribers from earlier tests from collecting codes.
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
        flow.close();
    }

    @Test
    public void labelSamplesOpenInTheViewerAtTheOneTapped() throws Exception {
        // The service is bound before the category route is opened, and the upload screen is
        // started from the intent the router fires.
        flow.bindService();
        Activity host = flow.start(Activity.class, new Intent());
        // The route carries the order id, category 1 and action 11, which select the page whose
        // labels are searched below.
        UrlRouter.openUrl(host, "zzczijia://native.to/order/photo/category?orderId=" + PhotoFlow.ORDER + "&categoryId=1&actionId=11");
        OrderPhotoUploadActivity screen = flow.start(OrderPhotoUploadActivity.class, flow.awaitStarted(OrderPhotoUploadActivity.class));
        // The page fills in after start, so the test polls until the label text exists before
        // touching it.
        PhotoFlow.waitFor("page not built", () -> PhotoFlow.findText(screen.getWindow().getDecorView(), "右后方") != null);
        View row = PhotoFlow.findText(screen.getWindow().getDecorView(), "右后方");
        // Walks up from the label's text view to the first ancestor that holds the sample button.
        // This relies on such an ancestor existing; otherwise the walk reaches a parent that is
        // not a View.
        while (row.findViewById(R.id.tv_label_sample) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.tv_label_sample).performClick();
        LegendSampleDialog samples = (LegendSampleDialog) ShadowDialog.getLatestDialog();
        assertTrue(samples.isShowing());
        // Idling lets the sample grid lay out its children before they are counted.
        PhotoFlow.idle();
        RecyclerView grid = samples.findViewById(R.id.listRv);
        assertEquals(2, grid.getChildCount());
        // Tapping the second of the two samples should open the viewer at index 1, giving "2/2".
        // Paging to index 0 then shows that the title follows the pager.
        grid.getChildAt(1).performClick();

        MediaViewerPluginActivity viewer = flow.start(MediaViewerPluginActivity.class, flow.awaitStarted(MediaViewerPluginActivity.class));
        TextView title = viewer.findViewById(R.id.titleTv);
        assertEquals("2/2", title.getText().toString());
        ((ViewPager) viewer.findViewById(R.id.pbrowser_vp)).setCurrentItem(0);
        assertEquals("1/2", title.getText().toString());
    }

    @Test
    public void exifPanelShowsThePhotoAndItsActionsArrive() throws Exception {
        // A single image item whose metadata supplies the name, address, coordinates and delete
        // flag that the panel shows.
        MediaViewerItem item = new MediaViewerItem(MediaType.IMAGE, "O100_1_11_111_1000_p1", null, null, "/x.jpg");
        MediaViewerItem.MediaInfo exif = new MediaViewerItem.MediaInfo();
        exif.latitude = "23.147796";
        exif.longitude = "113.327532";
        exif.address = "广州市天河区";
        exif.timeShot = "2024:05:01 10:20:30";
        exif.path = "/sdcard/DCIM/car.jpg";
        exif.canDelete = true;
        item.setExif(exif);
        Activity host = flow.start(Activity.class, new Intent());
        MediaViewerPluginActivity.start(host, new MediaViewerAlbum(null, null, new ArrayList<>(Arrays.asList(item)), 0));
        MediaViewerPluginActivity viewer = flow.start(MediaViewerPluginActivity.class, flow.awaitStarted(MediaViewerPluginActivity.class));

        // Spaces are removed so layout padding does not matter. The shown name is the last segment
        // of exif.path, "/sdcard/DCIM/car.jpg" giving "car.jpg".
        assertEquals("照片名称：car.jpg", ((TextView) viewer.findViewById(R.id.tv_name)).getText().toString().replace(" ", ""));
        assertTrue(((TextView) viewer.findViewById(R.id.tv_address)).getText().toString().contains("广州市天河区"));
        viewer.findViewById(R.id.tv_latlng).performClick();
        // Tapping the coordinates copies latitude and longitude joined by a comma with no space.
        assertEquals("23.147796,113.327532", ClipboardUtils.getText().toString());

        viewer.findViewById(R.id.btn_more_info).performClick();
        MenuDialog menu = (MenuDialog) ShadowDialog.getLatestDialog();
        // The menu has two entries. This test taps the second (save); the delete test taps the
        // first.
        assertEquals(2, menu.getItems().size());
        menu.getItems().get(1).view.performClick();
        PhotoFlow.idle();
        // The exact list of four codes is asserted, so a missing, extra or reordered post fails
        // the test.
        assertEquals(Arrays.asList(3, 5, 2, 6), events.codes);
        assertFalse("saving keeps the viewer open", viewer.isFinishing());
    }

    @Test
    public void browserPreviewSelectsUpToTheMaximumAndReturnsTheSelection() {
        PhotosPluginInfo info = new PhotosPluginInfo();
        List<PhotosPluginInfo.PhotosEntity> photos = new ArrayList<>();
        for (String url : new String[]{"/a.jpg", "/b.jpg", "/c.jpg"}) {
            PhotosPluginInfo.PhotosEntity photo = new PhotosPluginInfo.PhotosEntity();
            photo.setUrl(url);
            photo.setDescription("照片" + url);
            photos.add(photo);
        }
        info.setPhotos(photos);
        // The browser opens on /b.jpg, which is not in the preselected list ["/a.jpg"], so its
        // checkbox starts unchecked.
        info.setShowIndex(1);
        Intent intent = PhotosBrowserPluginActivity.createIntentWithOptions(flow.app, info,
                new ArrayList<>(Arrays.asList("/a.jpg")), true, 3, 1);
        PhotosBrowserPluginActivity browser = flow.start(PhotosBrowserPluginActivity.class, intent);
        CheckBox check = browser.findViewById(R.id.isCheck);
        TextView submit = browser.findViewById(R.id.submit_btn);
        assertFalse(check.isChecked());

        check.performClick();
        assertTrue(check.isChecked());
        // Checking /b.jpg makes two selections, and the button shows "(2/2)", which is the maximum
        // in this setup.
        assertEquals("发送(2/2)", submit.getText().toString());
        ((ViewPager) browser.findViewById(R.id.pbrowser_vp)).setCurrentItem(2);
        check.performClick();
        // On /c.jpg a third check is refused, and the box springs back to unchecked.
        assertFalse("over the maximum", check.isChecked());

        submit.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        // The result lists the selection in order: the preselected /a.jpg first, then /b.jpg.
        assertArrayEquals(new String[]{"/a.jpg", "/b.jpg"}, shadowOf(browser).getResultIntent().getStringArrayExtra("param_data"));
    }

    @Test
    public void deletingAPictureLeavesEachPageShowingARemainingPicture() throws Exception {
        ArrayList<MediaViewerItem> items = new ArrayList<>();
        for (String name : new String[]{"a", "b", "c", "d"}) {
            MediaViewerItem item = new MediaViewerItem(MediaType.IMAGE, "O100_1_11_111_1000_" + name, null, null, "/" + name + ".jpg");
            MediaViewerItem.MediaInfo exif = new MediaViewerItem.MediaInfo();
            exif.path = "/sdcard/DCIM/" + name + ".jpg";
            exif.canDelete = true;
            item.setExif(exif);
            items.add(item);
        }
        Activity host = flow.start(Activity.class, new Intent());
        MediaViewerPluginActivity.start(host, new MediaViewerAlbum(null, null, items, 0));
        MediaViewerPluginActivity viewer = flow.start(MediaViewerPluginActivity.class, flow.awaitStarted(MediaViewerPluginActivity.class));
        viewer.findViewById(R.id.btn_more_info).performClick();
        ((MenuDialog) ShadowDialog.getLatestDialog()).getItems().get(0).view.performClick();
        PhotoFlow.idle();

        ViewPager pager = viewer.findViewById(R.id.pbrowser_vp);
        assertEquals("1/3", ((TextView) viewer.findViewById(R.id.titleTv)).getText().toString());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            shown.add(((TextView) pager.getChildAt(i).findViewById(R.id.tv_name)).getText().toString().replace(" ", ""));
        }
        shown.sort(null);
        assertEquals(Arrays.asList("照片名称：b.jpg", "照片名称：c.jpg", "照片名称：d.jpg"), shown);
    }

    @Test
    public void browserWithAnEmptyShowIndexOpensAtTheFirstPhoto() {
        // The stored album has two photos and an empty show index, which should fall back to page
        // 0.
        SpUtil.putString(PhotosBrowserPluginActivity.TAG, "[\"相册\",[{\"url\":\"/a.jpg\",\"description\":\"照片a\"},"
                + "{\"url\":\"/b.jpg\",\"description\":\"照片b\"}],\"\"]");
        // The intent carries only the flag; the album comes from the string stored above.
        Intent intent = new Intent(flow.app, PhotosBrowserPluginActivity.class).putExtra(PhotosBrowserPluginActivity.EXTRA_IMAGE_VIEW, true);
        PhotosBrowserPluginActivity browser = flow.start(PhotosBrowserPluginActivity.class, intent);
        assertEquals(0, ((ViewPager) browser.findViewById(R.id.pbrowser_vp)).getCurrentItem());
        assertEquals("1/2", ((TextView) browser.findViewById(R.id.num)).getText().toString());
        assertEquals("照片a", ((TextView) browser.findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void browserSendsTheAppCookieOnlyToTheAppsOwnHost() throws Exception {
        CookieManager.getInstance().setCookie(CookieUtils.getAppHost(), "cdb_sso_token=t1");
        // Server handler threads write to this map while the test thread polls its size, hence a
        // concurrent map.
        Map<String, String> cookies = new ConcurrentHashMap<>();
        for (String path : new String[]{"/own.jpg", "/other.jpg"}) {
            // Each route records the Cookie header, or "" when none was sent, and answers with an
            // empty JPEG.
            flow.server.route(path, req -> {
                cookies.put(req.path, req.headers.getOrDefault("cookie", ""));
                return BackendServer.Answer.bytes("image/jpeg", new byte[0]);
            });
        }
        String own = flow.server.getBaseUrl() + "/own.jpg";
        String other = flow.server.getBaseUrl().replace("127.0.0.1", "localhost") + "/other.jpg";
        SpUtil.putString(PhotosBrowserPluginActivity.TAG, "[\"相册\",[{\"url\":\"" + own + "\"},{\"url\":\"" + other + "\"}],\"0\"]");
        flow.start(PhotosBrowserPluginActivity.class, new Intent(flow.app, PhotosBrowserPluginActivity.class)
                .putExtra(PhotosBrowserPluginActivity.EXTRA_IMAGE_VIEW, true));
        // Both images load asynchronously, so the test waits until the server has seen both
        // requests.
        PhotoFlow.waitFor("pictures not requested", () -> cookies.size() == 2);
        assertEquals("cdb_sso_token=t1", cookies.get("/own.jpg"));
        // The second host must receive no cookie at all.
        assertEquals("", cookies.get("/other.jpg"));
    }
}
