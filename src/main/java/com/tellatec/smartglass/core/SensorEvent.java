package com.tellatec.smartglass.core;

import androidx.annotation.NonNull;

/**
 * {@code SensorEvent} holds sensor data for a certain sensor.
 */
public abstract class SensorEvent {

    /**
     * The sensor that generated this event
     */
    @NonNull
    public final Sensor sensor;
    /**
     * The raw sensor data
     */
    @NonNull
    public final float[] values;

    /**
     * The array is kept as given, not copied, so any later change by the caller shows through
     * values.
     */
    public SensorEvent(@NonNull Sensor sensor, @NonNull float[] values) {
        this.sensor = sensor;
        this.values = values;
    }
}
