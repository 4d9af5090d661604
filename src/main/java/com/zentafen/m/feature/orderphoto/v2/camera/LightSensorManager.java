/*
 * Subscribes an activity that is also a SensorEventListener to the device's default ambient light
 * sensor, and later unsubscribes it. A flag remembers whether a subscription succeeded, so
 * repeated register calls do nothing and unregister does nothing unless register got through
 * first.
 */
package com.zentafen.m.feature.orderphoto.v2.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Registers the camera screen for the ambient light sensor while it is resumed, so auto flash can
 * tell low light. Devices without the sensor simply get no readings.
 */
public class LightSensorManager {

    /**
     * True only after registerListener returned true. It blocks a second registration and lets
     * unregister skip when nothing was registered.
     */
    private boolean registered;

    public <A extends Activity & SensorEventListener> void register(A activity) {
        if (registered) {
            return;
        }
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            return;
        }
        Sensor light = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (light != null) {
            registered = sensorManager.registerListener(activity, light, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public <A extends Activity & SensorEventListener> void unregister(A activity) {
        if (!registered) {
            return;
        }
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensorManager.unregisterListener(activity);
        }
        // Cleared even when no SensorManager is returned, so a later register can try again.
        registered = false;
    }
}
