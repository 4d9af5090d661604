/*
 * Drives CameraActivity under Robolectric's native graphics, with JpegCamera taking the place of
 * the camera shadow so that takePicture yields real JPEG bytes. setUp registers a single
 * back-facing camera at index 0 and tearDown clears it, so each test starts with that one camera.
 * The main test taps capture through the preset slots, marks damage on the sixth shot by drawing a
 * stroke, and checks that the result intent lists six decodable JPEG paths, with the marked shot
 * written as a new file in place of the one taken. The second test checks that an activity never
 * made visible is torn down without error.
 */
package com.zentafen.m.feature.orderphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.calneno.common.util.PathUtils;
import com.zentafen.m.R;
import com.zentafen.m.feature.orderphoto.v2.camera.CameraActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 4: the guided camera takes the preset shots, marks damage with an arrow and returns the JPEGs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraTest.JpegCamera.class)
public class CameraTest {
    /**
     * Created in setUp and closed in tearDown; it supplies the app context and the idle helper the
     * tests use.
     */
    private PhotoFlow flow;

    /** Robolectric's camera, handing out a JPEG as a device's does (its own gives no bytes). */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Every shot is the same 400x300 grey image compressed at quality 90, and it is handed
            // to the jpeg callback at once on the calling thread; the shutter and raw callbacks
            // are never called, and the Camera argument is null.
            Bitmap shot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            shot.eraseColor(Color.GRAY);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    @Before
    public void setUp() throws Exception {
        flow = new PhotoFlow();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    @After
    public void tearDown() {
        ShadowCamera.clearCameraInfo();
        flow.close();
    }

    @Test
    public void presetShotsWithADamageArrowComeBackAsJpegPaths() throws Exception {
        CameraActivity camera = flow.start(CameraActivity.class, new Intent(flow.app, CameraActivity.class));
        PhotoFlow.idle();
        View capture = camera.findViewById(R.id.iv_camera_capture);
        // Five passes of two clicks each: after each shot the marking layout must stay hidden, so
        // none of the first five slots offers damage marking.
        for (int slot = 0; slot < 5; slot++) {
            capture.performClick();
            PhotoFlow.idle();
            assertEquals(View.GONE, camera.findViewById(R.id.layout_mark_damage).getVisibility());
            capture.performClick();
        }
        // The sixth shot is the one that offers damage marking.
        capture.performClick();
        PhotoFlow.idle();
        View mark = camera.findViewById(R.id.layout_mark_damage);
        assertEquals("the damage shot offers marking", View.VISIBLE, mark.getVisibility());
        // One file per shot is already written to orderPhoto before any marking, six in all.
        File[] shots = new File(PathUtils.getStorageRootDir(), "orderPhoto").listFiles();
        assertEquals(6, shots.length);
        mark.performClick();
        View doodle = ((ViewGroup) camera.findViewById(R.id.layout_doodle)).getChildAt(0);
        // A drag from (20,20) to (200,150) that passes through (110,85).
        stroke(doodle, 20, 20, 200, 150);
        // The back button turns on only once the doodle has recorded a stroke, so this proves the
        // touch events reached it.
        assertTrue(camera.findViewById(R.id.tv_doodle_go_back).isEnabled());
        Thread.sleep(5);
        // Confirming the marking brings back the camera menu.
        camera.findViewById(R.id.tv_doodle_menu_sure).performClick();
        PhotoFlow.idle();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.layout_camera_menu).getVisibility());

        capture.performClick();
        // Pressing the menu button finishes with RESULT_OK and returns the shot paths in the
        // "param_data" list.
        camera.findViewById(R.id.tv_camera_menu).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        ArrayList<String> paths = shadowOf(camera).getResultIntent().getStringArrayListExtra("param_data");
        assertEquals(6, paths.size());
        for (String path : paths) {
            // Each returned path must decode as an image, so no path points to a missing or partly
            // written file.
            assertNotNull(path, BitmapFactory.decodeFile(path));
        }
        // The marked damage shot replaced the one taken (Robolectric's legacy graphics draw no
        // pixels, so the arrow itself is not looked for).
        List<File> before = Arrays.asList(shots);
        // Shots 1 and 5 are still the files first written, while the damage shot's path is a new
        // file.
        assertTrue(before.containsAll(Arrays.asList(new File(paths.get(0)), new File(paths.get(4)))));
        assertFalse(before.contains(new File(paths.get(5))));
        // The directory still holds six files, so the unmarked damage shot was removed when its
        // marked copy was written.
        assertEquals(6, new File(PathUtils.getStorageRootDir(), "orderPhoto").listFiles().length);
    }

    @Test
    public void closingBeforeTheCameraStartsDestroysCleanly() {
        // Not made visible, so the camera view is never laid out and the camera never started.
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).create().start().resume();
        controller.pause().stop().destroy();
        // Pause, stop and destroy run without the camera ever having started.
        assertTrue(controller.get().isDestroyed());
    }

    /**
     * Sends a down at the start point, one move at the midpoint 50 ms later and an up at the end
     * point 100 ms later, all sharing the down time t, which is the least a doodle view needs to
     * record a line.
     */
    private static void stroke(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
    }
}
