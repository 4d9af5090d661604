/*
 * Walks the app's screens in one Robolectric run without touching anything. It starts the local
 * backend and points NetworkConfig at it. It builds the activity named by the package's launch
 * intent and lets the main looper settle. It draws that screen, plus any dialog showing over it,
 * into a PNG. Then it builds the next explicit activity the app started, and repeats until none is
 * left or MAX_SCREENS is reached.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.zentafen.m.network.NetworkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import server.BackendServer;

/**
 * The start command (README): under Robolectric, with the backend stand-in on loopback, launches
 * the manifest's LAUNCHER activity as Android would, follows each activity it starts, and saves a
 * PNG of every screen it reaches under target/screens, printing each path. It plays no user: it
 * taps nothing. Run it with {@code mvn -q test -Dtest=ProgramStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart {
    /**
     * Caps the walk so activities that keep starting each other still end after ten screenshots.
     */
    private static final int MAX_SCREENS = 10;

    @Test
    public void start() throws Exception {
        // The server comes up first so its base URL is known before NetworkConfig is set.
        BackendServer server = BackendServer.start(0);
        try {
            // Both settings must be in place before any activity is built, or the first screen's
            // requests would not reach the server.
            NetworkConfig.setEnv(NetworkConfig.ENV_CUSTOM);
            NetworkConfig.setCustomHost(server.getBaseUrl());
            Application app = RuntimeEnvironment.getApplication();
            // This is null when the manifest has no launcher activity; the loop below then takes
            // no steps and no PNG is written.
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            File dir = new File(System.getProperty("user.dir"), "target/screens");
            dir.mkdirs();
            for (int n = 1; intent != null && n <= MAX_SCREENS; n++) {
                ComponentName component = intent.getComponent();
                // asSubclass throws ClassCastException if the component is not an Activity, which
                // ends the test with that error.
                Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
                // setup() drives the activity through create, start, resume and visible, so it is
                // laid out before it is drawn.
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                // Three seconds of looper runs lets network answers and posted work change the
                // screen before it is saved.
                settle(3000);
                // File names carry the step number, e.g. "1-HomeActivity.png", so screens sort in
                // the order they were reached.
                File png = new File(dir, n + "-" + type.getSimpleName() + ".png");
                save(activity, png);
                System.out.println("screen " + n + ": " + png.getPath());
                // Started intents queue up in the order they were started; taking one removes it,
                // so each is visited once.
                intent = shadowOf(app).getNextStartedActivity();
                // Intents without a component (implicit ones such as a view action) name no class
                // to build, so they are dropped.
                while (intent != null && intent.getComponent() == null) {
                    intent = shadowOf(app).getNextStartedActivity();
                }
            }
        } finally {
            // Runs even when a screen throws, so the server never outlives the test.
            server.stop();
        }
    }

    /** Runs the main looper while the stand-in answers on its own threads. */
    private static void settle(long millis) throws InterruptedException {
        // With millis 3000 this does about sixty idle-and-sleep rounds of 50 ms.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle runs whatever the backend's threads posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A dialog's context wraps the activity it was built with (its owner is set only for managed dialogs). */
    private static boolean shownOver(Dialog dialog, Activity activity) {
        Context context = dialog.getContext();
        // Unwraps one wrapper per step until it reaches the activity or a context that wraps
        // nothing further.
        while (context != activity && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == activity;
    }

    private static void save(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so a view that was never laid out still
        // gives a 1x1 image.
        int w = Math.max(root.getWidth(), 1);
        int h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A white base keeps unpainted areas from being saved as transparent pixels.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        // The latest dialog may belong to an earlier screen, so it is drawn only if it is still
        // showing and was built on this activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && shownOver(dialog, activity)) {
            View top = dialog.getWindow().getDecorView();
            // Dims the screen with translucent black before the dialog is drawn on top.
            canvas.drawColor(0x66000000);
            canvas.save();
            // Centres the dialog, e.g. a 960-wide dialog over a 1080-wide screen is shifted right
            // by 60.
            canvas.translate((w - top.getWidth()) / 2f, (h - top.getHeight()) / 2f);
            top.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
