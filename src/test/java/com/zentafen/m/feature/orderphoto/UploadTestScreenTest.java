/*
 * Drives the debug panel's upload test screen from end to end. setUp binds the photo service and
 * queues one server reply for order_photo_pictures. It also adds one 900x600 JPEG to a provider
 * registered under the MediaStore authority. The test then opens the panel and taps pick,
 * compress, start and remove-all in that order. After each step it checks the screen's text, then
 * the request the server recorded, then the task manager's list. tearDown closes the flow, so no
 * bound service or queued reply carries into another test.
 */
package com.zentafen.m.feature.orderphoto;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.calneno.order.photo.OrderPhotoUploadTestActivity;
import com.calneno.order.photo.R;
import com.calneno.order.photo.aidl.UploadTaskManager;
import com.zentafen.m.feature.test.FunTestActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;


/** Job 8: the upload test screen, from the debug panel, drives a task through the service. */
@RunWith(RobolectricTestRunner.class)
public class UploadTestScreenTest {
    private PhotoFlow flow;

    @Before
    public void setUp() throws Exception {
        flow = new PhotoFlow();
        // The start button later hands its task to this service, so it is bound before any screen
        // opens.
        flow.bindService();
        // The screen's fixed upload token.
        flow.server.add("order_photo_pictures", "{\"id\":\"p9\",\"token\":\"abc\"}");
        // This is the only picture the provider serves; the pick result below points at row 1 of
        // the external images URI.
        PhotoFlow.DevicePictures.pictures.add(PhotoFlow.jpeg(flow.app.getFilesDir(), "contract.jpg", 900, 600));
        // DevicePictures is registered under the MediaStore authority, so the screen's content
        // queries for the picked URI reach it.
        Robolectric.setupContentProvider(PhotoFlow.DevicePictures.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        flow.close();
    }

    @Test
    public void pickedPictureIsCompressedUploadedAndItsStatesLogged() throws Exception {
        FunTestActivity panel = flow.start(FunTestActivity.class, FunTestActivity.newIntent(flow.app));
        panel.findViewById(com.zentafen.m.R.id.orderPhotoUploadTestLayout).performClick();
        OrderPhotoUploadTestActivity screen = flow.start(OrderPhotoUploadTestActivity.class, flow.awaitStarted(OrderPhotoUploadTestActivity.class));
        PhotoFlow.idle();

        screen.findViewById(R.id.btn_input).performClick();
        // The input button starts a picker for a result. Its intent is answered here with
        // RESULT_OK and a content URI, so no chooser is shown.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
        assertTrue(text(screen, R.id.tv_input).startsWith("选择图片大小："));
        screen.findViewById(R.id.btn_output).performClick();
        assertTrue(text(screen, R.id.tv_output).startsWith("压缩图片大小："));

        screen.findViewById(R.id.btn_start).performClick();
        // The upload finishes off the main thread, so the callback log is polled until it shows
        // both the SUCCEEDED(4) state and the performance event.
        PhotoFlow.waitFor("upload not logged", () -> text(screen, R.id.tv_call_back).contains("SUCCEEDED(4)")
                && text(screen, R.id.tv_call_back).contains("event = performance.photo.upload"));
        // The path asserted here is built from the id p9 in the queued reply, so the recorded
        // request must use that reply.
        assertTrue(flow.server.get("order_photo_pictures").contains("/order/photo/files/p9.jpg"));

        screen.findViewById(R.id.btn_remove_all).performClick();
        // After remove-all the manager reports null, not an empty list.
        assertNull(UploadTaskManager.getInstance().getTasks());
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(OrderPhotoUploadTestActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
