package com.tellatec.smartglass.core.camera;

import android.os.Handler;
import android.view.Surface;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * A connection to a camera
 */
public abstract class CameraDevice {
    /**
     * Create a {@link CaptureRequest.Builder request builder} to capture from this camera
     *
     * @param templateType An enumeration selecting the use case for this request.
     * @return a builder for a capture request, initialized with default settings for the desired use case
     */
    @CheckResult
    @NonNull
    public abstract CaptureRequest.Builder createCaptureRequest(final int templateType);

    /**
     * A preview request template
     */
    public static final int TEMPLATE_PREVIEW = 1;

    /**
     * A video recording request template
     */
    public static final int TEMPLATE_RECORD = 3;

    /**
     * A still image capture request template
     */
    public static final int TEMPLATE_STILL_CAPTURE = 2;

    /**
     * A barcode decode request template
     */
    public static final int TEMPLATE_BARCODE = 0x10000000;

    /**
     * Create a new capture session
     *
     * @param outputs     The set of Surfaces that should be made available as outputs
     * @param handler     The handler on which the listener should be invoked, or {@code null}
     * @param listener    The listener for the session state
     */
    public abstract void createCaptureSession(
        @NonNull final List<Surface> outputs,
        @NonNull final CaptureSession.Listener listener,
        @Nullable final Handler handler);

    /**
     * Get the ID of this camera
     *
     * @return the ID of this camera device
     */
    @CheckResult
    @NonNull
    public abstract String getId();

    /**
     * Close the camera
     */
    public abstract void close();

    /**
     * Listener for state changes of a camera
     */
    public interface Listener {
        /**
         * The camera device has opened and is now ready to be used
         *
         * @param camera the camera device that was opened
         */
        void onOpened(@NonNull final CameraDevice camera);

        /**
         * The camera device has been closed and can no longer be used
         *
         * @param camera the closed camera
         */
        void onClosed(@NonNull final CameraDevice camera);

        /**
         * The camera device has disconnected and can no longer be used
         *
         * @param camera the disconnected camera.
         * @see #onError(CameraDevice, int)
         */
        void onDisconnected(@NonNull final CameraDevice camera);

        /**
         * The camera device has entered an error state
         *
         * @param camera the camera device with the error
         * @param error  the error code, see {@link #ERROR_CAMERA_IN_USE} etc.
         */
        void onError(@NonNull final CameraDevice camera, final int error);

        /**
         * The camera device is in use already
         *
         * @see #onError(CameraDevice, int)
         */
        int ERROR_CAMERA_IN_USE = 1;

        /**
         * The camera device could not be opened because there are too many other open camera devices
         *
         * @see #onError(CameraDevice, int)
         */
        int ERROR_MAX_CAMERAS_IN_USE = 2;

        /**
         * The camera device is disabled
         *
         * @see #onError(CameraDevice, int)
         */
        int ERROR_CAMERA_DISABLED = 3;

        /**
         * The camera device has encountered an error
         *
         * @see #onError(CameraDevice, int)
         */
        int ERROR_CAMERA_DEVICE = 4;

        /**
         * The camera service has encountered an error
         *
         * @see #onError(CameraDevice, int)
         */
        int ERROR_CAMERA_SERVICE = 5;
    }
}
