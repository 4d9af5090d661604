/*
 * Sets up and tears down what every order photo test shares. The constructor clears singletons,
 * starts the BackendServer, points NetworkConfig's custom host at it, seeds the album and grants
 * camera and media permissions. bindService registers the upload service's binder, and close
 * undoes all of this. start records each ActivityController so that controller can find it and
 * close can destroy it. The static helpers wait on the main looper, find views by text, read
 * started intents, make noise JPEGs and serve device pictures through DevicePictures.
 */
package com.zentafen.m.feature.orderphoto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calneno.order.photo.aidl.OrderPhotoUploadService;
import com.calneno.order.photo.aidl.UploadTaskManager;
import com.calneno.order.photo.database.OrderPhotoUploadDbHelper;
import com.zentafen.m.network.NetworkConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import server.BackendServer;

/**
 * The order photo tests' start: the backend stand-in with one order's album, the upload service
 * bound as Android binds it (its Stub as the binder), and the state a new process starts with
 * (the upload manager and its database helper are singletons that outlive a Robolectric test).
 */
final class PhotoFlow {
    /**
     * The order id used both in the album JSON and in the app link.
     */
    static final String ORDER = "O100";
    /** Category 1 has actions 11 (labels 111 max 3, 112 max 2) and 12; category 2 has action 21. */
    static final String ALBUM = "{\"orderId\":\"O100\",\"title\":\"凭证相册\",\"subTitle\":\"拍照记录重要信息\",\"subTitleDesc\":\"保障权益\","
            + "\"categories\":[{\"categoryId\":\"1\",\"categoryName\":\"取车\",\"actions\":["
            + "{\"actionId\":\"11\",\"actionName\":\"验车照片\",\"labels\":[{\"labelId\":\"111\",\"labelName\":\"左前方\",\"maxCount\":3},"
            + "{\"labelId\":\"112\",\"labelName\":\"右后方\",\"maxCount\":2,\"sample\":{\"title\":\"示例\",\"imgs\":[\"/s/1.jpg\",\"/s/2.jpg\"]}}]},"
            + "{\"actionId\":\"12\",\"actionName\":\"油量和里程\",\"labels\":[{\"labelId\":\"121\",\"labelName\":\"仪表盘\",\"maxCount\":1}]}]},"
            + "{\"categoryId\":\"2\",\"categoryName\":\"还车\",\"actions\":[{\"actionId\":\"21\",\"actionName\":\"还车照片\","
            + "\"labels\":[{\"labelId\":\"211\",\"labelName\":\"车身\",\"maxCount\":9}]}]}]}";

    final BackendServer server;
    final Application app;
    /**
     * Every activity built through start, in order, so that controller can find it again and close
     * can destroy it.
     */
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private ServiceController<OrderPhotoUploadService> service;

    PhotoFlow() throws IOException {
        // Cleared before anything else runs, so a previous test's database helper or upload
        // manager cannot carry into this one.
        resetSingletons();
        server = BackendServer.start(0);
        // The custom environment and host must be set before the app makes any request, so that
        // every call reaches this server.
        NetworkConfig.setEnv(NetworkConfig.ENV_CUSTOM);
        NetworkConfig.setCustomHost(server.getBaseUrl());
        server.add("order_photos", ALBUM);
        app = RuntimeEnvironment.getApplication();
        // Granted up front, so the camera and picture code see both permissions as already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
    }

    /** Creates the upload service and makes bindService reach its binder, as the system would. */
    IBinder bindService() {
        service = Robolectric.buildService(OrderPhotoUploadService.class).create();
        ComponentName name = new ComponentName(app, OrderPhotoUploadService.class);
        // onBind is called directly, as the system would, to get the binder that clients will
        // receive.
        IBinder binder = service.get().onBind(new Intent().setComponent(name));
        // From here on, bindService for this component connects to this binder. The controller is
        // kept so that close can destroy the service.
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        return binder;
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, post-create, resume and visible, so the
        // returned activity is on screen.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    <T extends Activity> ActivityController<T> controller(T activity) {
        // Matches by identity; an activity not built through start gets an
        // IllegalArgumentException.
        for (ActivityController<? extends Activity> c : controllers) {
            if (c.get() == activity) {
                @SuppressWarnings("unchecked") ActivityController<T> found = (ActivityController<T>) c;
                return found;
            }
        }
        throw new IllegalArgumentException("not started here");
    }

    /** The next activity started of the given type (others started before it are skipped). */
    Intent awaitStarted(Class<? extends Activity> type) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local; it carries the match out
        // of waitFor.
        Intent[] found = new Intent[1];
        waitFor("no " + type.getSimpleName() + " started", () -> {
            Intent next;
            // Each poll drains the recorded starts, so intents of other types are consumed and
            // lost. Calls for several types must therefore follow the order in which the
            // activities were started.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The next activity the given one started for a result, of the given type. */
    static ShadowActivity.IntentForResult startedForResult(Activity activity, Class<? extends Activity> type) {
        ShadowActivity.IntentForResult next;
        // Does not wait: it drains the activity's started-for-result queue once, dropping other
        // types, and fails at once if none matches.
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (next.intent.getComponent() != null && type.getName().equals(next.intent.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " started for a result");
    }

    /** Runs the main looper until the condition holds (the stand-in and the uploads run on their own threads). */
    static void waitFor(String message, BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15 seconds with the message. Each round idles the main looper so that
        // posted results run, then sleeps 20 ms to give the other threads time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue(message, System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
        // One more idle after the condition holds, so work posted together with it runs before the
        // caller goes on.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view under root showing exactly this text, or null. */
    static TextView findText(View root, String text) {
        // contentEquals compares against the view's CharSequence, so styled text matches too; only
        // an exact match of the whole text counts.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            // Searches depth-first in child order, so the first match in layout order wins.
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the list cell that holds the view. */
    static void clickCell(View view) {
        // Climbs until the parent is a RecyclerView, which leaves the cell itself. performClick
        // returns true only if the cell has a click listener, and the assertion requires one.
        while (!(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        assertTrue(view.performClick());
    }

    /** A JPEG of noise (so it does not compress to nothing) of the given size. */
    static File jpeg(File dir, String name, int width, int height) throws IOException {
        int[] pixels = new int[width * height];
        // Seeding with the name's hash makes the same name always give the same pixels. The OR
        // sets full alpha, so every pixel is opaque.
        Random random = new Random(name.hashCode());
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | random.nextInt(0xffffff);
        }
        // The directory is created if needed; the bitmap is then written as a JPEG at quality 90.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The device's media store, listing the given pictures (ids 1, 2, ...; the newest last). */
    public static class DevicePictures extends ContentProvider {
        /**
         * Static so that tests can fill it before Robolectric creates the provider. close clears
         * it because it outlives each test.
         */
        static final List<File> pictures = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Rows run from the highest id down, so the last file added comes first: with three
            // pictures the rows are ids 3, 2, 1.
            for (int i = pictures.size(); i > 0; i--) {
                // A projection that starts with _ID gets only the id. Any other projection is
                // answered with the path and then the id, so callers must ask for those two
                // columns in that order.
                cursor.addRow(MediaStore.Images.ImageColumns._ID.equals(projection[0])
                        ? new Object[]{(long) i} : new Object[]{pictures.get(i - 1).getPath(), (long) i});
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Maps the id back to a list index, so id 1 is the first file added; the file opens
            // read-only.
            return ParcelFileDescriptor.open(pictures.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static byte[] download(String url) throws IOException {
        // Reads a whole response body, so uploaded bytes can be compared with a local file.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    void close() {
        for (ActivityController<? extends Activity> controller : controllers) {
            // Only activities still alive are taken through pause, stop and destroy, in that
            // order. For a recreated screen, the controller holds the new activity.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        controllers.clear();
        // Null when bindService was never called, as in PictureChoosingTest.
        if (service != null) {
            service.destroy();
        }
        server.stop();
        // Cleared so the static picture list does not carry into the next test.
        DevicePictures.pictures.clear();
        // Cleared again here, so the singletons start empty for whatever runs next in this
        // process.
        resetSingletons();
    }

    static void resetSingletons() {
        // Glide is also a singleton; tearDown drops its instance so the next test builds a fresh
        // one.
        Glide.tearDown();
        // The old helper is closed before its field is cleared, so its database is not left open
        // when a new helper is created.
        OrderPhotoUploadDbHelper helper = (OrderPhotoUploadDbHelper) get(OrderPhotoUploadDbHelper.class, "instance");
        if (helper != null) {
            helper.close();
        }
        set(OrderPhotoUploadDbHelper.class, "instance", null);
        set(UploadTaskManager.class, "instance", null);
    }

    /**
     * get and set read and write static fields by name, private ones included. A missing field
     * surfaces as an IllegalStateException, which fails the test.
     */
    private static Object get(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
