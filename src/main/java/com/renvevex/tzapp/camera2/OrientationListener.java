/*
 * Keeps the caller's float array updated with pitch at index 1 and roll at index 2, in degrees,
 * from the latest accelerometer and magnetometer readings; index 0 is never written. start
 * registers both sensors at UI rate and stop unregisters them.
 */
package com.renvevex.tzapp.camera2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 由加速度和地磁传感器计算手机姿态，values[1] 为俯仰角，values[2] 为横滚角（单位：度）
 */
public class OrientationListener implements SensorEventListener {
    private final SensorManager sensorManager;
    /**
     * Shared with the caller, who must pass an array of at least three elements.
     */
    private final float[] values;
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private final float[] rotation = new float[9];
    private final float[] orientation = new float[3];

    public OrientationListener(Context context, float[] values) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.values = values;
    }

    public void start() {
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
            SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, gravity, 0, 3);
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, geomagnetic, 0, 3);
        }
        // getRotationMatrix returns false until both vectors hold usable readings, for example
        // while geomagnetic still holds its initial zeros before the first magnetometer event; in
        // that case values stay untouched.
        if (SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            SensorManager.getOrientation(rotation, orientation);
            // getOrientation gives radians, so a pitch of -π/2 is stored as -90.
            values[1] = (float) Math.toDegrees(orientation[1]);
            values[2] = (float) Math.toDegrees(orientation[2]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
