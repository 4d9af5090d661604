/*
 * Drives the order photo upload screen end to end under Robolectric. Each test opens the screen
 * through its app link and adds a camera shot to a label. It then watches the screen's status text
 * and the JSON that the test's BackendServer holds. A fresh PhotoFlow per test supplies the
 * server, the bound upload service and cleared singletons, and tearDown's close destroys every
 * activity it built. Uploads and the server run on their own threads, so every check goes through
 * PhotoFlow.waitFor, which keeps running the main looper until the condition holds.
 */
package com.zentafen.m.feature.orderphoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calneno.common.util.ContextUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentafen.app.util.UrlRouter;
import com.zentafen.m.R;
import com.zentafen.m.feature.orderphoto.v2.camera.CameraActivity;
import com.zentafen.m.feature.orderphoto.v2.upload.OrderPhotoUploadActivity;
import com.zentafen.m.view.dialog.MenuDialog;
import com.zentafen.m.view.dialog.TextAlertDialog;
import com.zentafen.m.feature.mediaviewer.MediaViewerPluginActivity;
import com.calneno.order.photo.aidl.UploadTaskManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/** Job 2 (with job 3 behind it): photos picked for an action's label upload through the service. */
@RunWith(RobolectricTestRunner.class)
public class OrderPhotoUploadTest {
    private PhotoFlow flow;

    @Before
    public void setUp() throws Exception {
        flow = new PhotoFlow();
        // Bound before any screen opens, so a screen that binds to the upload service during the
        // test gets this service's binder.
        flow.bindService();
    }

    @After
    public void tearDown() {
        flow.close();
    }

    @Test
    public void cameraShotOfALabelUploadsAndShowsUploaded() throws Exception {
        OrderPhotoUploadActivity screen = openAction("11");
        pickFromCamera(screen, "左前方", PhotoFlow.jpeg(new File(flow.app.getFilesDir(), "shots"), "a.jpg", 1200, 900));

        // The status text is the only sign on screen that the upload finished; the server's
        // pictures are read only after it appears.
        PhotoFlow.waitFor("photo not uploaded", () -> PhotoFlow.findText(screen.getWindow().getDecorView(), "已上传") != null);
        JsonObject picture = pictures().get(0).getAsJsonObject();
        assertEquals("111", picture.get("labelId").getAsString());
        // The screen writes its compressed copy into this directory, and the server must hold
        // exactly those bytes. The test takes the first entry, which relies on this shot being the
        // only one compressed.
        File compressed = new File(flow.app.getFilesDir(), "OrderPhotoUploadCompress").listFiles()[0];
        assertArrayEquals(java.nio.file.Files.readAllBytes(compressed.toPath()), PhotoFlow.download(picture.get("url").getAsString()));
    }

    @Test
    public void photoKeptOnBackIsADraftThatUploadsWhenTheScreenOpensAgain() throws Exception {
        OrderPhotoUploadActivity screen = openAction("11");
        // The album entry is replaced with an empty array before the pick. The wait below then
        // expects the photo to stay in its waiting state after exactly one token request.
        flow.server.put("order_photos", "[]");
        pickFromCamera(screen, "右后方", PhotoFlow.jpeg(new File(flow.app.getFilesDir(), "shots"), "b.jpg", 800, 600));
        PhotoFlow.waitFor("token not refused", () -> PhotoFlow.findText(screen.getWindow().getDecorView(), "等待上传") != null
                && countRequests("/order/photo/token") == 1);

        // Leaving with a pending photo shows a TextAlertDialog; its positive button keeps the
        // photo as a draft and lets the screen finish.
        screen.onBackPressed();
        TextAlertDialog keep = (TextAlertDialog) ShadowDialog.getLatestDialog();
        keep.getPositiveButton().performClick();
        PhotoFlow.waitFor("not finished", screen::isFinishing);
        // The kept draft survives as one task in the upload manager after the screen is gone.
        assertEquals(1, UploadTaskManager.getInstance().getTasks().size());

        // The album is put back so that the reopened screen can build its page and resume the
        // draft.
        flow.server.add("order_photos", PhotoFlow.ALBUM);
        OrderPhotoUploadActivity again = openAction("11");
        PhotoFlow.waitFor("draft not uploaded", () -> PhotoFlow.findText(again.getWindow().getDecorView(), "已上传") != null);
        JsonObject picture = pictures().get(0).getAsJsonObject();
        // 112 is the label id of the row the draft was taken for.
        assertEquals("112", picture.get("labelId").getAsString());
        assertTrue(picture.has("url"));
    }

    @Test
    public void photoDeletedInTheViewerLeavesTheLabelTheServiceAndTheServer() throws Exception {
        OrderPhotoUploadActivity screen = openAction("11");
        pickFromCamera(screen, "左前方", PhotoFlow.jpeg(new File(flow.app.getFilesDir(), "shots"), "c.jpg", 640, 480));
        PhotoFlow.waitFor("photo not uploaded", () -> PhotoFlow.findText(screen.getWindow().getDecorView(), "已上传") != null);

        // Tapping the uploaded photo's cell starts the media viewer. Robolectric only records that
        // start, so awaitStarted takes the intent and start builds the viewer from it.
        PhotoFlow.clickCell(PhotoFlow.findText(screen.getWindow().getDecorView(), "已上传"));
        MediaViewerPluginActivity viewer = flow.start(MediaViewerPluginActivity.class, flow.awaitStarted(MediaViewerPluginActivity.class));
        viewer.findViewById(R.id.btn_more_info).performClick();
        MenuDialog menu = (MenuDialog) ShadowDialog.getLatestDialog();
        // The first item of the viewer's menu deletes the photo, after which the viewer finishes.
        menu.getItems().get(0).view.performClick();
        assertTrue(viewer.isFinishing());

        PhotoFlow.waitFor("picture not deleted", () -> pictures().size() == 0);
        // Pausing and resuming makes the screen reload its photos, after which the uploaded status
        // text must be gone.
        flow.controller(screen).pause().resume();
        PhotoFlow.waitFor("photo still shown", () -> PhotoFlow.findText(screen.getWindow().getDecorView(), "已上传") == null);
        // The one item left is the label's add cell.
        assertEquals(1, labelPhotos(screen, "左前方").getAdapter().getItemCount());
        // Once no upload task remains, getTasks returns null rather than an empty list.
        assertTrue(UploadTaskManager.getInstance().getTasks() == null);
    }

    @Test
    public void recreatedScreenPicksPhotosFromItself() throws Exception {
        OrderPhotoUploadActivity screen = openAction("11");
        File shots = new File(flow.app.getFilesDir(), "shots");
        pickFromCamera(screen, "左前方", PhotoFlow.jpeg(shots, "d.jpg", 640, 480));
        PhotoFlow.waitFor("photo not uploaded", () -> PhotoFlow.findText(screen.getWindow().getDecorView(), "已上传") != null);

        // recreate destroys the old activity and the same controller now holds a new instance,
        // which get returns.
        OrderPhotoUploadActivity again = flow.controller(screen).recreate().get();
        PhotoFlow.waitFor("page not rebuilt", () -> PhotoFlow.findText(again.getWindow().getDecorView(), "右后方") != null);
        pickFromCamera(again, "右后方", PhotoFlow.jpeg(shots, "e.jpg", 640, 480));
        // The chooser dialog must belong to the recreated screen; a dialog built on the destroyed
        // screen would fail this check.
        assertSame("chooser not shown on the new screen", again, ContextUtils.getActivity(ShadowDialog.getLatestDialog().getContext()));
    }

    /** The upload screen from its link, once its page is built. */
    private OrderPhotoUploadActivity openAction(String actionId) throws Exception {
        // A plain activity hosts the link because openUrl needs a context to start from.
        // Robolectric only records the upload screen's start, so the screen is built here from
        // that recorded intent. The wait for the first label's name means the album has come back
        // from the server and the page is built.
        Activity host = flow.start(Activity.class, new Intent());
        UrlRouter.openUrl(host, "zzczijia://native.to/order/photo/category?orderId=" + PhotoFlow.ORDER + "&categoryId=1&actionId=" + actionId);
        OrderPhotoUploadActivity screen = flow.start(OrderPhotoUploadActivity.class, flow.awaitStarted(OrderPhotoUploadActivity.class));
        PhotoFlow.waitFor("page not built", () -> PhotoFlow.findText(screen.getWindow().getDecorView(), "左前方") != null);
        return screen;
    }

    /** Taps the label's add cell, chooses the camera, and the camera returns the shot. */
    private void pickFromCamera(OrderPhotoUploadActivity screen, String label, File shot) {
        RecyclerView photos = labelPhotos(screen, label);
        View add = null;
        for (int i = 0; i < photos.getChildCount(); i++) {
            // Checks every laid-out cell and keeps the last one whose add icon is visible. The
            // assertion below fails if the label is full or its list has no laid-out cells.
            if (photos.getChildAt(i).findViewById(R.id.iv_add).getVisibility() == View.VISIBLE) {
                add = photos.getChildAt(i);
            }
        }
        assertNotNull(add);
        add.performClick();
        MenuDialog chooser = (MenuDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the chooser is the camera. The camera itself never runs: its request is taken
        // from the screen's started-for-result queue and answered with the shot's path under
        // param_data.
        chooser.getItems().get(0).view.performClick();
        ShadowActivity.IntentForResult camera = PhotoFlow.startedForResult(screen, CameraActivity.class);
        ArrayList<String> paths = new ArrayList<>();
        paths.add(shot.getPath());
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("param_data", paths));
    }

    private static RecyclerView labelPhotos(Activity screen, String label) {
        View row = PhotoFlow.findText(screen.getWindow().getDecorView(), label);
        // Climbs from the label's text to the first ancestor that contains a label photo list,
        // which is that label's own row.
        while (row.findViewById(R.id.rv_label_photos) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(R.id.rv_label_photos);
    }

    private int countRequests(String path) {
        int n = 0;
        for (String request : flow.server.requests()) {
            // A request counts when the path follows a space in its recorded text.
            if (request.contains(" " + path)) {
                n++;
            }
        }
        return n;
    }

    private JsonArray pictures() {
        // Reads what the server holds under order_photo_pictures; each element is one uploaded
        // picture with its labelId and url.
        return JsonParser.parseString(flow.server.get("order_photo_pictures")).getAsJsonArray();
    }
}
