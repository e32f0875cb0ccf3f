/*
 * Declares a camera entry point that mirrors android.hardware.camera2.CameraManager using the
 * support library's own types, plus headset events. A caller lists ids, reads the characteristics
 * of one, then opens it and receives the device through CameraDevice.StateCallback. Availability,
 * torch and headset callbacks are registered with a handler and removed by passing the same
 * object. The torch methods need API 23; the rest need API 21.
 */
package com.tellatec.smartglass.support.camera2;

import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.core.TellatecBinding;

/**
 * Lists and opens the phone's cameras and those of connected Tellatec headsets through one
 * camera2-like interface. The instance is CameraManagerImpl.getInstance(context).
 */
@Deprecated
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public abstract class CameraManager {

    /**
     * Failures are reported through the support library's CameraAccessException, not the
     * platform's.
     */
    @NonNull
    public abstract CameraCharacteristics getCameraCharacteristics(@NonNull String cameraId) throws CameraAccessException;

    @NonNull
    public abstract String[] getCameraIdList() throws CameraAccessException;

    /**
     * Nothing is returned; the opened device arrives later through the callback's onOpened.
     */
    public abstract void openCamera(@NonNull String cameraId, @NonNull CameraDevice.StateCallback callback, Handler handler)
            throws CameraAccessException;

    @RequiresApi(api = Build.VERSION_CODES.M)
    public abstract void setTorchMode(@NonNull String cameraId, boolean enabled) throws CameraAccessException;

    public abstract void registerAvailabilityCallback(@NonNull AvailabilityCallback callback, Handler handler);

    public abstract void unregisterAvailabilityCallback(@NonNull AvailabilityCallback callback);

    @RequiresApi(api = Build.VERSION_CODES.M)
    public abstract void registerTorchCallback(@NonNull TorchCallback callback, Handler handler);

    @RequiresApi(api = Build.VERSION_CODES.M)
    public abstract void unregisterTorchCallback(@NonNull TorchCallback callback);

    public abstract void registerHeadsetCallback(@NonNull HeadsetCallback callback, Handler handler);

    public abstract void unregisterHeadsetCallback(@NonNull HeadsetCallback callback);

    /**
     * Every method here and in the two callback classes below defaults to a no-op, so subclasses
     * override only what they need.
     */
    public abstract static class AvailabilityCallback {
        public void onCameraAvailable(@NonNull String cameraId) {
        }

        public void onCameraUnavailable(@NonNull String cameraId) {
        }
    }

    public abstract static class TorchCallback {
        public void onTorchModeChanged(@NonNull String cameraId, boolean enabled) {
        }

        public void onTorchModeUnavailable(@NonNull String cameraId) {
        }
    }

    /** Service and headset state, for cameras that come and go with a headset. */
    public abstract static class HeadsetCallback {
        public void onTellatecServiceInitialized(@NonNull TellatecBinding binding) {
        }

        public void onTellatecServiceError(int error) {
        }

        public void onHeadsetConnected(@NonNull Headset headset) {
        }

        public void onHeadsetDisconnected(@NonNull Headset headset) {
        }
    }
}
