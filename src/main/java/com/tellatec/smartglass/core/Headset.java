package com.tellatec.smartglass.core;

import android.os.Build;
import android.os.Handler;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.core.camera.CameraCharacteristics;
import com.tellatec.smartglass.core.camera.CameraDevice;

import java.util.List;

/**
 * Abstract view of one connected headset. The VOICE_FLAG_* and TOUCHPAD_FLAG_* constants are
 * distinct bits, so they are combined with bitwise OR. For example, VOICE_FLAG_INHIBIT_GO_BACK |
 * VOICE_FLAG_INHIBIT_DISPLAY_WAKEUP is 0x02 | 0x20 = 0x22. INTERACTION_MODE_* values are single
 * states and are never combined.
 */
public abstract class Headset {

    /**
     * Interaction mode: mobile interaction.
     * The user is interacting with the phone.
     */
    public static final int INTERACTION_MODE_PHONE = 0;
    /**
     * Interaction mode: user head-in interaction.
     * I.e. The headset is on your head.
     */
    public static final int INTERACTION_MODE_HUD = 1;

    /**
     * See {@link #configureVoiceCommands(int)}
     */
    public static final int VOICE_FLAG_INHIBIT_COMMAND_DISCOVERY = 0x01;
    /**
     * See {@link #configureVoiceCommands(int)}
     */
    public static final int VOICE_FLAG_INHIBIT_GO_BACK = 0x02;
    /**
     * See {@link #configureVoiceCommands(int)}
     */
    public static final int VOICE_FLAG_INHIBIT_VISUAL_FEEDBACK = 0x04;
    /**
     * See {@link #configureVoiceCommands(int)}
     */
    public static final int VOICE_FLAG_INHIBIT_UI_OPTIMIZATION = 0x08;
    /**
     * See {@link #configureVoiceCommands(int)}
     */
    public static final int VOICE_FLAG_INHIBIT_DISPLAY_SUSPEND = 0x10;
    /**
     * See {@link #configureVoiceCommands(int)}
     */
    public static final int VOICE_FLAG_INHIBIT_DISPLAY_WAKEUP = 0x20;

    /**
     * Default touchpad behavior
     */
    public static final int TOUCHPAD_FLAG_OVERRIDE_NAVIGATION = 0x01;
    /**
     * Touchpad override
     */
    public static final int TOUCHPAD_FLAG_OVERRIDE_ALL = 0x02;
    /**
     * Inhibits the touch processing UI optimization
     */
    public static final int TOUCHPAD_FLAG_INHIBIT_UI_OPTIMIZATION = 0x04;


    /**
     * Returns the serial number of this headset
     *
     * @return the serial number
     */
    @CheckResult
    @NonNull
    public abstract String getSerialNumber();

    /**
     * Query the current interaction mode. I.e. Is the user currently using the phone, or is it using the AR glasses.
     * This may change during the lifetime of the application, register an {@link InteractionModeListener} to track it.
     *
     * @return INTERACTION_MODE_*
     */
    @CheckResult
    public abstract int getInteractionMode();

    /**
     * Register listener to track current interaction mode
     */
    public abstract void registerInteractionModeListener(@NonNull InteractionModeListener callback, @Nullable Handler handler);

    /**
     * Stop tracking the current interaction mode
     */
    public abstract void unregisterInteractionModeListener(@NonNull InteractionModeListener callback);

    /**
     * Find a camera with the given facing
     *
     * @return the camera ID, or null if none matches
     */
    @CheckResult
    @Nullable
    public abstract String findCamera(int facing);

    /**
     * Camera IDs listed here are the strings accepted by getCameraCharacteristics and openCamera.
     * findCamera returns null rather than an entry when no camera has the facing.
     */
    @CheckResult
    @NonNull
    public abstract String[] getCameraIdList();

    /**
     * cameraId is expected to come from getCameraIdList or findCamera. The result is declared
     * non-null.
     */
    @CheckResult
    @NonNull
    public abstract CameraCharacteristics getCameraCharacteristics(@NonNull String cameraId);

    /**
     * Open a camera device.
     * <p>
     * The camera device is asynchronously opened. When the camera device has successfully been opened,
     * the provided CameraDevice.Listener will be called back.
     *
     * @param callback  called when the camera device is invoked
     * @param handler   the handler on which the listener should be invoked, or null
     */
    public abstract void openCamera(@NonNull String cameraId, @NonNull CameraDevice.Listener callback, @Nullable Handler handler);

    /**
     * Register a voice command set
     *
     * @param phrases  the phrases to register
     * @param callback the callback that notifies and provides feedback to the device
     * @return Success/failure
     */
    public abstract boolean registerVoiceCommands(@NonNull String[] phrases, @NonNull VoiceEvent.Callback callback, @Nullable Handler handler);

    /**
     * Configure the behavior of voice commands
     *
     * @param flags see VOICE_FLAG_*
     */
    public abstract void configureVoiceCommands(int flags);

    /**
     * Unregister the commands
     */
    public abstract void unregisterVoiceCommands(@NonNull VoiceEvent.Callback callback);

    /**
     * Control the torch LED
     *
     * @param state the new state
     */
    public abstract void setTorchMode(boolean state);

    /**
     * Control the laser pointer
     *
     * @param state the new state
     */
    public abstract void setLaserPointer(boolean state);


    /**
     * Register to Touch events
     *
     * @param callback
     * @param handler
     */
    public void registerTouchEventCallback(@NonNull TouchEvent.Callback callback, @Nullable Handler handler) {
        // The default mode 1 equals TOUCHPAD_FLAG_OVERRIDE_NAVIGATION. Changing that constant
        // changes what this overload registers.
        registerTouchEventCallback(callback, handler, 1);
    }

    /**
     * Register to Touch events
     *
     * @param callback    the callback
     * @param handler     the handler to use
     * @param touchpadMode see TOUCHPAD_FLAG_*
     */
    public abstract void registerTouchEventCallback(@NonNull TouchEvent.Callback callback, @Nullable Handler handler, int touchpadMode);

    /**
     * Unregister from Touch events
     *
     * @see #registerTouchEventCallback
     */
    public abstract void unregisterTouchEventCallback(@NonNull TouchEvent.Callback callback);

    /**
     * Opens the headset display.
     * {@code callback} is called as soon as the display has been opened or closed.
     *
     * @param callback called when the display has been opened or for any error
     * @param handler  the handler on which the callback should be invoked, or null
     * @see #closeDisplay()
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    public abstract void openDisplay(@NonNull DisplayListener callback, @Nullable Handler handler);

    /**
     * Same as open display, but allows rendering directly to the {@link android.view.Surface} provided in the callback
     */
    public abstract void openDisplaySurface(@NonNull DisplayListener callback, @Nullable Handler handler);

    /**
     * Closes the headset display.
     *
     * @see #openDisplay(DisplayListener, Handler)
     */
    public abstract void closeDisplay();

    /**
     * Find a Sensor with a specified type
     *
     * @return sensor or null if none exists for that type
     */
    @CheckResult
    @Nullable
    public Sensor getDefaultSensor(int type) {
        // This relies on getSensorList never returning null, as its @NonNull contract says.
        List<Sensor> sensors = getSensorList(type);
        if (sensors.isEmpty()) {
            return null;
        } else {
            // The first entry in list order is the default. If several sensors share a type, the
            // order chosen by getSensorList decides which one is returned.
            return sensors.get(0);
        }
    }


    /**
     * @param type given as a parameter; use TYPE_ALL to return a list of all sensors
     * @return a list with the sensors that match the given type parameter.
     */
    @CheckResult
    @NonNull
    public abstract List<Sensor> getSensorList(int type);

    /**
     * Registers for sensor events given a {@link SensorEventListener}
     *
     * @param listener the callback listener to register for events
     * @param sensor   the {@link Sensor} from whom we want events
     * @param handler  {@link Handler} the handler to use if an event is triggered
     * @return the result of {@link Sensor#registerListener(SensorEventListener, int, Handler)}
     */
    public boolean registerSensorListener(@NonNull SensorEventListener listener, @NonNull Sensor sensor, int rate_us, @Nullable Handler handler) {
        // This simply delegates, so it succeeds or fails exactly as the sensor's own
        // registerListener does. rate_us is passed through as that method's sampling period in
        // microseconds.
        return sensor.registerListener(listener, rate_us, handler);
    }

    /**
     * Unregisters a {@link SensorEventListener}
     *
     * @param listener the listener
     */
    public abstract void unregisterSensorListener(@NonNull SensorEventListener listener);


    /**
     * The mode argument is one of the INTERACTION_MODE_* values, the same as getInteractionMode
     * returns.
     */
    public interface InteractionModeListener {
        void onHeadsetInteractionModeChanged(@NonNull Headset headset, int mode);
    }
}
