/*
 * Opens an order's photo album by routing a link from a blank host activity, then checks its list,
 * one cell's upload request and the reload after it. flow.awaitStarted picks up the intent the
 * router fired and flow.start launches it as a real activity. Clicking a cell must open
 * OrderPhotoUploadActivity for a result, and returning RESULT_OK must cause exactly one more album
 * request.
 */
package com.zentafen.m.feature.orderphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.zentafen.app.util.UrlRouter;
import com.zentafen.m.R;
import com.zentafen.m.feature.orderphoto.v2.OrderPhotoMainActivity;
import com.zentafen.m.feature.orderphoto.v2.upload.OrderPhotoUploadActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import model.ActionItem;

/** Job 1: an order's album from its link, its action cells, and the reload after an upload. */
@RunWith(RobolectricTestRunner.class)
public class OrderPhotoAlbumTest {
    private PhotoFlow flow;

    @Before
    public void setUp() throws Exception {
        flow = new PhotoFlow();
    }

    @After
    public void tearDown() {
        flow.close();
    }

    @Test
    public void albumShowsCategoriesAndReloadsAfterAnUpload() throws Exception {
        Activity host = flow.start(Activity.class, new Intent());
        UrlRouter.openUrl(host, "zzczijia://native.to/order/photo?orderId=" + PhotoFlow.ORDER);
        OrderPhotoMainActivity album = flow.start(OrderPhotoMainActivity.class, flow.awaitStarted(OrderPhotoMainActivity.class));
        RecyclerView list = album.findViewById(R.id.recyclerView);
        // Both conditions are needed: three items shows the list is filled, and the label text
        // shows the cells are bound.
        PhotoFlow.waitFor("album not shown", () -> list.getAdapter().getItemCount() == 3 && PhotoFlow.findText(list, "还车照片") != null);
        assertNotNull(PhotoFlow.findText(list, "拍照记录重要信息"));
        assertNotNull(PhotoFlow.findText(list, "取车"));

        PhotoFlow.clickCell(PhotoFlow.findText(list, "油量和里程"));
        ShadowActivity.IntentForResult upload = PhotoFlow.startedForResult(album, OrderPhotoUploadActivity.class);
        // The album waits for a result under request code 1010, so receiveResult below must be
        // given this same intent.
        assertEquals(1010, upload.requestCode);
        ActionItem action = (ActionItem) upload.intent.getSerializableExtra(ActionItem.class.getCanonicalName());
        // The clicked cell sends category "1" and action "12" as a serialized ActionItem, together
        // with the order id.
        assertEquals("1", action.categoryId);
        assertEquals("12", action.actionId);
        assertEquals(PhotoFlow.ORDER, upload.intent.getStringExtra("order_id"));

        // Counted before the result so the wait requires exactly one new home request.
        int homes = countRequests("/order/photo/home");
        // Delivers RESULT_OK to the album's onActivityResult as if the upload screen had finished.
        shadowOf(album).receiveResult(upload.intent, Activity.RESULT_OK, null);
        PhotoFlow.waitFor("album not reloaded", () -> countRequests("/order/photo/home") == homes + 1);
    }

    /**
     * Counts recorded requests that hold a space followed by the path, so the path must follow a
     * space in each request line, and a longer path that only ends with it is not counted.
     */
    private int countRequests(String path) {
        int n = 0;
        for (String request : flow.server.requests()) {
            if (request.contains(" " + path)) {
                n++;
            }
        }
        return n;
    }
}
