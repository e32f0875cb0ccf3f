package com.tellatec.smartglass.core;

import androidx.annotation.NonNull;

/**
 * Listener for sensor events.
 */
public interface SensorEventListener {

    /**
     * Invoked when a new sensor event has been received
     *
     * @param event The sensor event.
     */
    void onSensorChanged(@NonNull SensorEvent event);
}
