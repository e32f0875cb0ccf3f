/*
 * Opens a phone camera in its constructor and wraps the platform device once it opens. The
 * platform callback runs on the callback handler. For each event it updates the inherited state,
 * tells the manager on open and close, then tells the app's StateCallback. The wrapper, not the
 * platform device, is what is passed on.
 */
package com.tellatec.smartglass.support.camera2.internal.impl;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.CameraAccessException;
import com.tellatec.smartglass.support.camera2.CameraCharacteristics;
import com.tellatec.smartglass.support.camera2.CameraDevice;
import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;

/**
 * A phone camera opened through android.hardware.camera2. The platform's callbacks arrive on the
 * callback handler and are passed on to the StateCallback; the manager hears when the camera is
 * taken and given back.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public final class CameraDeviceImplAndroid extends CameraDeviceImplAbstr {
    private android.hardware.camera2.CameraDevice mDevice;

    /**
     * The caller must hold the camera permission; otherwise the platform open throws
     * SecurityException, which the catch below does not wrap.
     */
    @SuppressLint("MissingPermission")
    public CameraDeviceImplAndroid(CameraManagerImpl manager, android.hardware.camera2.CameraManager managerAndroid,
            String cameraId, CameraDevice.StateCallback callback, Handler handler, CameraCharacteristics chars)
            throws CameraAccessException {
        super(ImplementationProvider.ANDROID, manager, chars, cameraId, callback, handler);
        try {
            managerAndroid.openCamera(cameraId, new android.hardware.camera2.CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull android.hardware.camera2.CameraDevice camera) {
                    // Device and state are set before the manager and the app are told, so both
                    // see an open camera with getDevice non-null.
                    mDevice = camera;
                    mState = DeviceState.OPENED;
                    // Reports false here and true from onClosed.
                    mManager.sendCameraUpdateFromCamera(mCameraId, false);
                    mCallback.onOpened(CameraDeviceImplAndroid.this);
                }

                @Override
                public void onClosed(@NonNull android.hardware.camera2.CameraDevice camera) {
                    mState = DeviceState.CLOSED;
                    mManager.sendCameraUpdateFromCamera(mCameraId, true);
                    mCallback.onClosed(CameraDeviceImplAndroid.this);
                }

                @Override
                public void onDisconnected(@NonNull android.hardware.camera2.CameraDevice camera) {
                    // A disconnect leaves the state unchanged; only the app is told, not the
                    // manager.
                    mCallback.onDisconnected(CameraDeviceImplAndroid.this);
                }

                @Override
                public void onError(@NonNull android.hardware.camera2.CameraDevice camera, int error) {
                    // Marked ERROR, but the manager is not told.
                    mState = DeviceState.ERROR;
                    mCallback.onError(CameraDeviceImplAndroid.this, error);
                }
            }, mCallbackHandler);
        } catch (android.hardware.camera2.CameraAccessException e) {
            // Platform open failures are rethrown as the library's exception, keeping the reason
            // code and the cause.
            throw new CameraAccessException(e);
        }
    }

    /** The platform's device, once opened. */
    public android.hardware.camera2.CameraDevice getDevice() {
        // Null until onOpened has run.
        return mDevice;
    }
}
