package com.tellatec.smartglass.core;

import android.os.Handler;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Class representing one of the sensors supported. A sensor listener can be registered to receive sensor values using {@link #registerListener(SensorEventListener, int, Handler)} and can be
 * unregistered to stop receiving sensor values using {@link #unregisterListener(SensorEventListener)}.
 */
public abstract class Sensor {

    /**
     * Constant used to request all sensors in {@link Headset#getSensorList(int)}
     */
    public static final int TYPE_ALL = -1;

    /**
     * Constant for sensor of type accelerometer measuring the acceleration applied to the sensor.
     */
    public static final int TYPE_ACCELEROMETER = 1;
    /**
     * Constant for the magnetic field sensor measuring the ambient magnetic field.
     */
    public static final int TYPE_MAGNETIC_FIELD = 2;
    /**
     * Constant for the gyroscope sensor measuring the angular speed.
     */
    public static final int TYPE_GYROSCOPE = 4;
    /**
     * Constant for the rotation vector sensor.
     */
    public static final int TYPE_ROTATION_VECTOR = 11;
    /**
     * Constant for the head-motion sensor.
     */
    public static final int TYPE_HEAD_MOTION_DETECT = 65537;


    /**
     * Returns the type of this sensor, e.g. TYPE_ACCELEROMETER, TYPE_ROTATION_VECTOR, ...
     *
     * @return the sensor's type
     */
    @CheckResult
    public abstract int getType();

    /**
     * @param sampling_period_us  The desired delay in microseconds between two consecutive events.
     */
    public abstract boolean registerListener(@NonNull SensorEventListener callback, int sampling_period_us, @Nullable Handler handler);


    /**
     * @see #registerListener
     */
    public abstract void unregisterListener(@NonNull SensorEventListener callback);


    @NonNull
    @Override
    public String toString() {
        // Only the five listed types have names. TYPE_ALL and any other value give "Unknown
        // sensor". The first four constants equal the android.hardware.Sensor constants of the
        // same names.
        switch (getType()) {
            case TYPE_ACCELEROMETER:
                return "Accelerometer";
            case TYPE_MAGNETIC_FIELD:
                return "Magnetometer";
            case TYPE_GYROSCOPE:
                return "Gyroscope";
            case TYPE_ROTATION_VECTOR:
                return "Rotation vector";
            case TYPE_HEAD_MOTION_DETECT:
                return "Head motion detect";
        }
        // Adding a TYPE_* constant without a case here makes it print as unknown.
        return "Unknown sensor";
    }
}
