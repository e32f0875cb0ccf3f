/*
 * Holds what a headset capture session needs: its device, callback and handler. Its state, guarded
 * by mLock, starts as CONFIGURING and can take the values OPEN and CLOSED.
 */
package com.tellatec.smartglass.support.camera2.internal.impl;

import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.CameraCaptureSession;

/**
 * A session of a headset camera: its device, the callback and handler it reports to, and its
 * state, guarded by mLock.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class CameraCaptureSessionImplTellatec implements CameraCaptureSession {
    public enum State {
        CONFIGURING, OPEN, CLOSED
    }

    protected final Object mLock = new Object();
    /**
     * No session is configured at construction, so the state begins at CONFIGURING.
     */
    protected State mState = State.CONFIGURING;
    protected final CameraDeviceImplTellatec mDevice;
    protected final CameraCaptureSession.StateCallback mCallback;
    protected final Handler mHandler;

    protected CameraCaptureSessionImplTellatec(@NonNull CameraDeviceImplTellatec device,
            @NonNull CameraCaptureSession.StateCallback stateCallback, @NonNull Handler handler) {
        mDevice = device;
        mCallback = stateCallback;
        mHandler = handler;
    }
}
