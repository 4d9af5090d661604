/*
 * Serves a 60x40 blue PNG from the flow's server and loads it through the app's image helpers into
 * a 120x80 ImageView on a bare activity. The listener writes start, success with the bitmap's
 * size, and failure as lines in a synchronized list, and the tests wait on those lines. The
 * success sizes show that display into the view decodes at the view's 120x80, while load2 with no
 * view gives the picture's own 60x40.
 */
package com.zentafen.m.feature.orderphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calneno.common.framework.imageload.ImageLoadListener;
import com.calneno.common.framework.imageload.ImageLoaderHolder;
import com.calneno.common.framework.imageload.ImageOptions;
import com.calneno.common.framework.imageload.ImageOptionsFactory;
import com.calneno.common.util.image.ImageLoader;
import com.zentafen.m.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

/** Job 7: the image helpers load the stand-in's pictures into views and report to listeners. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoadingTest {
    private PhotoFlow flow;
    private ImageView view;
    private String url;
    /**
     * Synchronized because the loader may call the listener from threads other than the test's.
     */
    private final List<String> told = Collections.synchronizedList(new ArrayList<>());
    private final ImageLoadListener listener = new ImageLoadListener() {
        @Override
        public void onStart(String u, ImageOptions options) {
            told.add("start " + u);
        }

        // A cancel adds no line, so a cancelled load would make the waits below time out instead
        // of passing.
        @Override
        public void onCancel(String u, ImageOptions options) {
        }

        @Override
        public void onSuccess(String u, ImageOptions options, Bitmap bitmap) {
            // The size in the line tells a load fitted to the view (120x80) from one at the source
            // size (60x40).
            told.add("success " + u + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }

        @Override
        public void onFailure(String u, ImageOptions options, Exception e) {
            told.add("failure " + u);
        }
    };

    @Before
    public void setUp() throws Exception {
        flow = new PhotoFlow();
        Bitmap car = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        car.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        car.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The image is stored as PNG bytes under /img/car.png, and url points at it on the
        // server's base address.
        flow.server.putFile("/img/car.png", png.toByteArray());
        url = flow.server.getBaseUrl() + "/img/car.png";
        Activity page = flow.start(Activity.class, new Intent());
        view = new ImageView(page);
        // The fixed 120x80 size is what the first display reports, and idling lets layout run
        // before any load starts.
        page.setContentView(view, new FrameLayout.LayoutParams(120, 80));
        PhotoFlow.idle();
    }

    @After
    public void tearDown() {
        flow.close();
    }

    @Test
    public void roundedLoadPutsThePictureInTheView() throws Exception {
        ImageLoader.loadRounded(view, url, 8, RoundedCornersTransformation.CornerType.ALL);
        // The placeholder is set as the background at once, before the network load finishes.
        assertTrue("placeholder background first", view.getBackground() != null);
        // Waits until the loaded picture replaces the drawable.
        PhotoFlow.waitFor("not loaded", () -> view.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void loaderReportsSuccessWithAndWithoutAViewAndFailure() throws Exception {
        ImageLoaderHolder.getLoader().display(url, ImageOptionsFactory.allCacheNoAnimate(R.drawable.zzc_placeholder_src), view, listener);
        PhotoFlow.waitFor("display not reported", () -> told.contains("success " + url + " 120x80"));
        assertTrue(view.getDrawable() != null);

        // Cleared because the next load uses the same URL, and an old success line would satisfy
        // the next wait at once.
        told.clear();
        ImageLoaderHolder.getLoader().load2(url, ImageOptionsFactory.allCacheAnimate(R.drawable.zzc_placeholder_src), listener);
        PhotoFlow.waitFor("load without a view not reported", () -> told.contains("success " + url + " 60x40"));

        String missing = flow.server.getBaseUrl() + "/img/none.png";
        // /img/none.png was never stored, so the server fails the request.
        ImageLoaderHolder.getLoader().display(missing, ImageOptionsFactory.sourceCacheNoAnimate(R.drawable.zzc_placeholder_src), view, listener);
        PhotoFlow.waitFor("failure not reported", () -> told.contains("failure " + missing));
        // The line just before the failure is that URL's start, so start is reported before the
        // failure.
        assertEquals("start " + missing, told.get(told.indexOf("failure " + missing) - 1));
    }
}
