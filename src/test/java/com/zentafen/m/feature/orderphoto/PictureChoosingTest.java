/*
 * Exercises ImageChooser the way a page's file chooser uses it, with a plain activity as the page.
 * PhotoFlow is used only for its server, activity bookkeeping and cleanup. The album test serves
 * three generated pictures through PhotoFlow.DevicePictures and lets ChoosePhotoActivity list and
 * pick them. The camera tests answer the custom camera's request with a shot path. Robolectric
 * records started activities without running them, so each test hands the result to
 * chooser.onActivityResult itself and then checks the URIs the listener collected.
 */
package com.zentafen.m.feature.orderphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.calneno.common.idcardcamera.camera.CameraLauncherActivity;
import com.calneno.common.tool.filesys.PicturePicker;
import com.zentafen.m.R;
import com.zentafen.m.feature.imageviewer.ChoosePhotoActivity;
import com.zentafen.m.tool.image.ImageChooser;
import com.zentafen.m.view.dialog.MenuDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Job 6: choosing pictures as the web page's file chooser does: the app's album, and the camera. */
@RunWith(RobolectricTestRunner.class)
public class PictureChoosingTest {
    private PhotoFlow flow;
    /**
     * Filled by the listeners; each test checks it after handing over the result.
     */
    private final List<Uri> picked = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Only the constructor runs; the upload service is not bound in these tests.
        flow = new PhotoFlow();
    }

    @After
    public void tearDown() {
        flow.close();
    }

    @Test
    public void albumChoiceReturnsThePicturesPickedInTheAppsAlbum() throws Exception {
        for (String name : new String[]{"1.jpg", "2.jpg", "3.jpg"}) {
            // The files 1.jpg, 2.jpg and 3.jpg get ids 1, 2 and 3 in the provider.
            PhotoFlow.DevicePictures.pictures.add(PhotoFlow.jpeg(flow.app.getFilesDir(), name, 40, 30));
        }
        // Registered under the media store's authority, so the album's queries and file opens are
        // served from the list above.
        Robolectric.setupContentProvider(PhotoFlow.DevicePictures.class, MediaStore.AUTHORITY);
        Activity page = flow.start(Activity.class, new Intent());
        ImageChooser chooser = new ImageChooser(page);
        // The custom chooser option shows a MenuDialog, and the next line taps its second item
        // (index 1) to open the app's album.
        chooser.getPictures(PicturePicker.FROM_CHOOSER_CUSTOM, 2, 0, (fromCamera, uris) -> picked.addAll(uris));
        ((MenuDialog) ShadowDialog.getLatestDialog()).getItems().get(1).view.performClick();

        ShadowActivity.IntentForResult album = PhotoFlow.startedForResult(page, ChoosePhotoActivity.class);
        // The album is built from the recorded intent, so it gets the same extras the chooser set.
        ChoosePhotoActivity choose = flow.start(ChoosePhotoActivity.class, album.intent);
        RecyclerView grid = choose.findViewById(R.id.rv_photos);
        // There are three cells once the provider's rows load. Rows come newest first, so cell 0
        // is id 3 and cell 2 is id 1.
        PhotoFlow.waitFor("pictures not listed", () -> grid.getChildCount() == 3);
        // Taps id 1 and then id 3.
        grid.getChildAt(2).performClick();
        grid.getChildAt(0).performClick();
        choose.findViewById(R.id.tv_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());

        // The album's result intent is handed to the chooser with the request code it used, as the
        // system would on return.
        chooser.onActivityResult(album.requestCode, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
        assertEquals(2, picked.size());
        // Each pick comes back as the external images URI with its id appended. The expected
        // order, id 1 then id 3, matches both the tap order and ascending id order.
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), picked.get(0));
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "3"), picked.get(1));
    }

    @Test
    public void customCameraShotComesBackToTheListener() throws Exception {
        Activity page = flow.start(Activity.class, new Intent());
        ImageChooser chooser = new ImageChooser(page);
        // With the custom camera on, FROM_CAMERA starts CameraLauncherActivity for a result.
        chooser.setUseCustomCamera(true);
        chooser.getPictures(PicturePicker.FROM_CAMERA, 1, 0, (fromCamera, uris) -> picked.addAll(uris));

        ShadowActivity.IntentForResult camera = PhotoFlow.startedForResult(page, CameraLauncherActivity.class);
        File shot = PhotoFlow.jpeg(flow.app.getFilesDir(), "shot.jpg", 100, 80);
        ArrayList<String> paths = new ArrayList<>();
        paths.add(shot.getPath());
        // The camera's answer carries the shot paths under param_data, and the chooser turns each
        // path into a file URI.
        chooser.onActivityResult(camera.requestCode, Activity.RESULT_OK, new Intent().putStringArrayListExtra("param_data", paths));
        assertEquals(1, picked.size());
        assertTrue(picked.get(0).toString(), picked.get(0).equals(Uri.fromFile(shot)));
    }

    @Test
    public void customCameraShotComesBackToASinglePictureListener() throws Exception {
        Activity page = flow.start(Activity.class, new Intent());
        ImageChooser chooser = new ImageChooser(page);
        chooser.setUseCustomCamera(true);
        // getPicture takes a listener for a single URI, and the same camera result must reach it
        // as one value.
        chooser.getPicture(PicturePicker.FROM_CAMERA, (fromCamera, uri) -> picked.add(uri));

        ShadowActivity.IntentForResult camera = PhotoFlow.startedForResult(page, CameraLauncherActivity.class);
        File shot = PhotoFlow.jpeg(flow.app.getFilesDir(), "shot.jpg", 100, 80);
        ArrayList<String> paths = new ArrayList<>();
        paths.add(shot.getPath());
        chooser.onActivityResult(camera.requestCode, Activity.RESULT_OK, new Intent().putStringArrayListExtra("param_data", paths));
        // The listener must have been called exactly once, with the shot's file URI.
        assertEquals(Arrays.asList(Uri.fromFile(shot)), picked);
    }
}
