/*
 * Declares an open camera identified by a string id, and the callback that reports it opening,
 * closing, disconnecting or failing.
 */
package com.tellatec.smartglass.support.camera2;

import androidx.annotation.NonNull;

/** An open camera of the phone or of a headset, as handed to its StateCallback. */
@Deprecated
public interface CameraDevice {

    @NonNull
    String getId();

    abstract class StateCallback {
        public abstract void onOpened(@NonNull CameraDevice camera);

        /**
         * Only onClosed is optional; the other three must be implemented.
         */
        public void onClosed(@NonNull CameraDevice camera) {
        }

        public abstract void onDisconnected(@NonNull CameraDevice camera);

        public abstract void onError(@NonNull CameraDevice camera, int error);
    }
}
