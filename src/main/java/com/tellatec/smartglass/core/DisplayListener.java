package com.tellatec.smartglass.core;

import android.view.Display;
import android.view.Surface;

import androidx.annotation.NonNull;

/**
 * Callback notifying display events
 */
public interface DisplayListener {

    /**
     * Display closed normally (no error occurred)
     */
    int CLOSE_REASON_REQUESTED = 0;

    /**
     * The headset was disconnected
     */
    int CLOSE_REASON_DISCONNECTED = 1;

    /**
     * The {@link Headset display} is already opened
     */
    int CLOSE_REASON_BUSY = 2;

    /**
     * The driver or hardware handling the display encountered an error
     */
    int CLOSE_REASON_DEVICE_ERROR = 3;

    /**
     * The service encountered an error
     */
    int CLOSE_REASON_SERVICE_ERROR = 4;

    /**
     * Called when the {@link Headset display} has been successfully opened
     *
     * @param display used to render to the {@link Headset display}
     */
    void onDisplayOpened(@NonNull Display display);

    /**
     * Called when the {@link Headset display} has been successfully opened as a surface
     *
     * @param surface Surface to render to
     * @param width   display width in pixels
     * @param height  display height in pixels
     * @param format  display pixel format
     */
    void onDisplaySurfaceOpened(@NonNull Surface surface, int width, int height, int format);

    /**
     * Called when the {@link Headset display} was closed
     *
     * @param reason reason for closing
     * @see #CLOSE_REASON_BUSY
     * @see #CLOSE_REASON_DEVICE_ERROR
     * @see #CLOSE_REASON_DISCONNECTED
     * @see #CLOSE_REASON_REQUESTED
     * @see #CLOSE_REASON_SERVICE_ERROR
     */
    void onDisplayClosed(int reason);

}
