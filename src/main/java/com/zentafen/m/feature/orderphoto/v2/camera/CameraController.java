/*
 * Wraps one android.hardware.Camera for a preview screen. openCamera releases any camera held and
 * opens the given id. configure then works out the display and picture rotations from the sensor
 * orientation and the display rotation, and sets focus and flash. The preview starts at once, or
 * when the TextureView's surface arrives. takePicture captures a JPEG whose callback decodes and
 * rotates it before passing it to the listener, and startPreview restarts the preview afterwards.
 */
package com.zentafen.m.feature.orderphoto.v2.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.TextureView;

import org.apache.cordova.LOG;

import java.util.List;

/**
 * Drives the device camera (android.hardware.Camera) for the guided camera screen: preview on a
 * TextureView, flash mode, and JPEG capture handed back as an upright Bitmap.
 */
@SuppressWarnings("deprecation")
public class CameraController {

    private static final String TAG = "CameraController";

    /**
     * Flash modes as the screen cycles them.
     */
    public static final int FLASH_AUTO = 0;
    public static final int FLASH_ON = 1;
    public static final int FLASH_OFF = 2;

    public interface OnPictureTakenListener {
        void onPictureTaken(Bitmap bitmap);
    }

    private final Activity activity;
    private final TextureView textureView;
    private Camera camera;
    /**
     * -1 until a camera opens; release does not clear it, which lets resume reopen the same
     * camera.
     */
    private int cameraId = -1;
    private int flashMode = FLASH_AUTO;
    /**
     * Degrees by which decode turns a captured JPEG; configure sets it for each camera opened.
     */
    private int pictureRotation;
    /**
     * Blocks a second capture while one is running; it is cleared by the callback, by a failed
     * call or by release.
     */
    private boolean takingPicture;
    private OnPictureTakenListener pictureTakenListener;

    private CameraController(Activity activity, TextureView textureView) {
        this.activity = activity;
        this.textureView = textureView;
    }

    public static CameraController create(Activity activity, TextureView textureView) {
        return new CameraController(activity, textureView);
    }

    public void setOnPictureTakenListener(OnPictureTakenListener listener) {
        this.pictureTakenListener = listener;
    }

    /**
     * The camera last opened, or the first back-facing one (0 when none says so).
     */
    public int getCameraId() {
        // For example, camera 0 front and camera 1 back give 1 before any camera is opened.
        if (cameraId >= 0) {
            return cameraId;
        }
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Opens the camera and starts the preview once the TextureView has its surface. False when the
     * camera cannot be opened.
     */
    public boolean openCamera(int id) {
        // Any camera already held is released first, so reopening with another id never holds two.
        release();
        try {
            // Camera.open throws when the camera is busy or missing; that returns false with no
            // camera held.
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            LOG.e(TAG, "open camera " + id + " failed", e);
            camera = null;
            return false;
        }
        if (camera == null) {
            return false;
        }
        // The id is recorded only after a successful open.
        cameraId = id;
        configure();
        // If the surface already exists, the preview starts now; otherwise the listener starts it
        // when the surface appears.
        if (textureView.isAvailable()) {
            attachPreview(textureView.getSurfaceTexture());
        } else {
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    attachPreview(surface);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning true lets the TextureView release the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        }
        return true;
    }

    private void configure() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = displayDegrees();
        int displayOrientation;
        // Front cameras are mirrored, so the preview turns the other way and the picture needs its
        // own angle.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For example, sensor 270 with display 0 gives a preview of (360 - 270) % 360 = 90 and
            // a picture rotation of 270.
            displayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
            pictureRotation = (info.orientation + degrees) % 360;
        } else {
            // For example, sensor 90 gives 90 at display 0 and 0 at display 90; the JPEG is turned
            // by the same angle.
            displayOrientation = (info.orientation - degrees + 360) % 360;
            pictureRotation = displayOrientation;
        }
        try {
            camera.setDisplayOrientation(displayOrientation);
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous picture focus is set only if the camera lists it; otherwise the default
            // focus mode stays.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            // A rejected parameter set is logged and the camera keeps its defaults; flash is still
            // applied below.
            LOG.e(TAG, "configure camera failed", e);
        }
        // Reapplies the stored flash mode, so a reopened camera keeps the mode chosen earlier.
        applyFlashMode();
    }

    private int displayDegrees() {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    private void attachPreview(SurfaceTexture surface) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewTexture(surface);
            camera.startPreview();
        } catch (Exception e) {
            LOG.e(TAG, "start preview failed", e);
        }
    }

    /**
     * 0 auto, 1 on, 2 off. Ignored by cameras without that mode.
     */
    public void setFlashMode(int mode) {
        this.flashMode = mode;
        applyFlashMode();
    }

    private void applyFlashMode() {
        if (camera == null) {
            return;
        }
        // Any value other than 1 or 2 maps to auto.
        String mode = flashMode == FLASH_ON ? Camera.Parameters.FLASH_MODE_ON
                : flashMode == FLASH_OFF ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_AUTO;
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<String> supported = parameters.getSupportedFlashModes();
            // A mode the camera does not list is skipped, and the current flash mode stays.
            if (supported != null && supported.contains(mode)) {
                parameters.setFlashMode(mode);
                camera.setParameters(parameters);
            }
        } catch (RuntimeException e) {
            LOG.e(TAG, "set flash mode failed", e);
        }
    }

    public void startPreview() {
        if (camera == null) {
            return;
        }
        try {
            camera.startPreview();
        } catch (RuntimeException e) {
            LOG.e(TAG, "start preview failed", e);
        }
    }

    /**
     * Takes one JPEG. The preview stops until startPreview; a capture already running is not
     * repeated.
     */
    public void takePicture() {
        if (camera == null || takingPicture) {
            return;
        }
        // Set before the call so a second tap during the capture is ignored.
        takingPicture = true;
        try {
            camera.takePicture(null, null, (data, cam) -> {
                // Cleared as soon as the JPEG arrives, before decoding.
                takingPicture = false;
                Bitmap bitmap = decode(data);
                // If the image cannot be decoded or no listener is set, the capture is dropped
                // silently.
                if (bitmap != null && pictureTakenListener != null) {
                    pictureTakenListener.onPictureTaken(bitmap);
                }
            });
        } catch (RuntimeException e) {
            takingPicture = false;
            LOG.e(TAG, "take picture failed", e);
        }
    }

    private Bitmap decode(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // An angle of 0 returns the decoded image as it is, without making a copy.
        if (bitmap == null || pictureRotation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(pictureRotation);
        // The rotated copy is made with filtering on; for 90 or 270 degrees its width and height
        // swap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Frees the camera while the screen is in the background.
     */
    public void pause() {
        // cameraId survives release, so resume reopens the same camera.
        int id = cameraId;
        release();
        cameraId = id;
    }

    public void resume() {
        // Reopens only after a pause: a controller that never opened a camera, or whose camera is
        // still open, is left alone.
        if (camera == null && cameraId >= 0) {
            openCamera(cameraId);
        }
    }

    public void release() {
        if (camera == null) {
            return;
        }
        try {
            // stopPreview can throw when no preview ran; the exception is ignored so the camera is
            // still released.
            camera.stopPreview();
        } catch (RuntimeException ignored) {
        }
        camera.release();
        camera = null;
        // A capture cut off by release no longer blocks the next takePicture.
        takingPicture = false;
    }
}
