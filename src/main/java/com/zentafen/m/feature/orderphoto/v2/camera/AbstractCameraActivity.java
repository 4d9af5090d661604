/*
 * Base camera screen that owns a CameraController drawing into the camera_view TextureView, plus a
 * light sensor listener. Subclasses call initViews to find the TextureView, then initCamera to
 * create the controller and open the camera once. Captured bitmaps are posted to the UI thread and
 * passed to the abstract onPhotoCaptured. Lifecycle callbacks pause and resume the controller,
 * register and unregister the sensor, and release the camera on destroy. While flashMode is 0, the
 * sensor sets lowLight whenever the reported light level is below 1.
 */
package com.zentafen.m.feature.orderphoto.v2.camera;

import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.view.TextureView;

import com.zentafen.m.R;
import com.zentafen.m.common.base.BaseAppActivity;

/**
 * 相机基础封装
 */

public abstract class AbstractCameraActivity extends BaseAppActivity implements SensorEventListener {

    protected TextureView cameraView;

    protected boolean lowLight = false;
    /**
     * 0, 1 and 2 are cycled by the subclass. Only mode 0 lets the sensor change lowLight.
     */
    protected int flashMode = 0;

    private CameraController cameraController;
    private LightSensorManager sensorRegistrar;
    protected boolean cameraStarted = false;

    private void releaseCamera() {
        if (cameraController != null) {
            cameraController.release();
        }
    }

    private void dispatchPhoto(Bitmap bitmap) {
        onPhotoCaptured(bitmap);
    }

    private void postPhotoToUi(Bitmap bmp) {
        // The picture listener may be called off the main thread, so the bitmap is handed to the
        // UI thread before subclass code touches views.
        runOnUiThread(() -> dispatchPhoto(bmp));
    }

    /**
     * The flag is set before opening, so a second call never reopens the camera. If opening fails,
     * the activity finishes.
     */
    private void startCameraOnce() {
        if (cameraStarted) return;
        cameraStarted = true;

        if (!cameraController.openCamera(cameraController.getCameraId())) {
            finish();
        }
    }

    private void onReadyHook() {
    }

    /**
     * setFlashMode, startPreview and takePicture need initCamera to have run first, because
     * cameraController is only created there.
     */
    public void setFlashMode(int flashMode) {
        cameraController.setFlashMode(flashMode);
    }

    public void onCameraPrepared() {
    }

    public void initCamera() {
        cameraController = CameraController.create(this, cameraView);
        cameraController.setOnPictureTakenListener(bmp -> postPhotoToUi(bmp));
        startCameraOnce();
    }

    public void initViews() {
        cameraView = findViewById(R.id.camera_view);
    }

    public abstract void onPhotoCaptured(Bitmap bitmap);

    public void onCameraStopped() {
    }

    public void startPreview() {
        cameraController.startPreview();
    }

    public void takePicture() {
        cameraController.takePicture();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The registrar is created here, so subclasses must call super.onCreate before onPause or
        // onResume can run.
        sensorRegistrar = new LightSensorManager();
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cameraController != null) {
            cameraController.pause();
        }
        sensorRegistrar.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume is skipped because initCamera opens the camera itself.
        if (!isFirstResumed() && cameraController!=null) {
            cameraController.resume();
        }
        sensorRegistrar.register(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_LIGHT && flashMode == 0) {
            lowLight = event.values[0] < 1;
        }
    }
}
