/*
 * Opens a headset camera through the Headset in its constructor and wraps the core device once it
 * opens. It mirrors the phone version event for event: state first, then the manager on open and
 * close, then the app's StateCallback with this wrapper.
 */
package com.tellatec.smartglass.support.camera2.internal.impl;

import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.support.camera2.CameraCharacteristics;
import com.tellatec.smartglass.support.camera2.CameraDevice;
import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;

/**
 * A headset camera opened through the core SDK. The core listener's callbacks arrive on the
 * callback handler and are passed on to the StateCallback; the manager hears when the camera is
 * taken and given back.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public final class CameraDeviceImplTellatec extends CameraDeviceImplAbstr {
    private com.tellatec.smartglass.core.camera.CameraDevice mDevice;

    public CameraDeviceImplTellatec(CameraManagerImpl manager, Headset headset, String cameraId,
            CameraDevice.StateCallback callback, Handler handler, CameraCharacteristics chars) {
        super(ImplementationProvider.TELLATEC, manager, chars, cameraId, callback, handler);
        // The listener runs on the callback handler passed to the core SDK.
        headset.openCamera(cameraId, new com.tellatec.smartglass.core.camera.CameraDevice.Listener() {
            @Override
            public void onOpened(@NonNull com.tellatec.smartglass.core.camera.CameraDevice camera) {
                // Set before anyone is told, so getDevice is non-null inside the app's onOpened.
                mDevice = camera;
                mState = DeviceState.OPENED;
                mManager.sendCameraUpdateFromCamera(mCameraId, false);
                mCallback.onOpened(CameraDeviceImplTellatec.this);
            }

            @Override
            public void onClosed(@NonNull com.tellatec.smartglass.core.camera.CameraDevice camera) {
                mState = DeviceState.CLOSED;
                mManager.sendCameraUpdateFromCamera(mCameraId, true);
                mCallback.onClosed(CameraDeviceImplTellatec.this);
            }

            @Override
            public void onDisconnected(@NonNull com.tellatec.smartglass.core.camera.CameraDevice camera) {
                // The state stays as it was, and the manager is not told.
                mCallback.onDisconnected(CameraDeviceImplTellatec.this);
            }

            @Override
            public void onError(@NonNull com.tellatec.smartglass.core.camera.CameraDevice camera, int error) {
                // ERROR is recorded without telling the manager.
                mState = DeviceState.ERROR;
                mCallback.onError(CameraDeviceImplTellatec.this, error);
            }
        }, mCallbackHandler);
    }

    /** The core SDK's device, once opened. */
    public com.tellatec.smartglass.core.camera.CameraDevice getDevice() {
        // Null until onOpened has run.
        return mDevice;
    }
}
