/*
 * Declares the session type and the callback through which session state reaches the app.
 */
package com.tellatec.smartglass.support.camera2;

import androidx.annotation.NonNull;

/** A configured set of output surfaces of a CameraDevice, reported through its StateCallback. */
@Deprecated
public interface CameraCaptureSession {

    /**
     * Subclasses must handle configured and configure-failed; ready, active and closed default to
     * doing nothing.
     */
    abstract class StateCallback {
        public abstract void onConfigured(@NonNull CameraCaptureSession session);

        public abstract void onConfigureFailed(@NonNull CameraCaptureSession session);

        public void onReady(@NonNull CameraCaptureSession session) {
        }

        public void onActive(@NonNull CameraCaptureSession session) {
        }

        public void onClosed(@NonNull CameraCaptureSession session) {
        }
    }
}
