/*
 * Adapts a platform capture session to the support library's session type. The constructor builds
 * mASCB; each platform event records state under mLock, then posts the matching StateCallback call
 * to the handler with this wrapper as the argument. mSessionAndroid stays null until onConfigured,
 * and mClosed becomes true after a failed configure or a close. Because every event is posted to
 * the same handler, the app sees them in the order the platform sent them.
 */
package com.tellatec.smartglass.support.camera2.internal.impl;

import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.CameraCaptureSession;

/**
 * A session of a phone camera. mASCB is handed to the platform when the session is created; it
 * keeps the platform session and passes its state on to the StateCallback on the given handler.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class CameraCaptureSessionImplAndroid implements CameraCaptureSession {
    /**
     * Guards mClosed and mSessionAndroid, which the platform callbacks write.
     */
    protected final Object mLock = new Object();
    protected boolean mClosed;
    protected android.hardware.camera2.CameraCaptureSession mSessionAndroid;
    protected final CameraDeviceImplAndroid mDevice;
    protected final android.hardware.camera2.CameraCaptureSession.StateCallback mASCB;

    protected CameraCaptureSessionImplAndroid(@NonNull CameraDeviceImplAndroid device,
            @NonNull final CameraCaptureSession.StateCallback stateCallback, @NonNull final Handler handler) {
        mDevice = device;
        mASCB = new android.hardware.camera2.CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(@NonNull android.hardware.camera2.CameraCaptureSession session) {
                synchronized (mLock) {
                    // Stored before posting, so the app's onConfigured sees a wrapper that already
                    // holds the platform session.
                    mSessionAndroid = session;
                }
                handler.post(() -> stateCallback.onConfigured(CameraCaptureSessionImplAndroid.this));
            }

            @Override
            public void onConfigureFailed(@NonNull android.hardware.camera2.CameraCaptureSession session) {
                synchronized (mLock) {
                    // A failed configure leaves no usable session, so the wrapper counts as
                    // closed.
                    mClosed = true;
                }
                handler.post(() -> stateCallback.onConfigureFailed(CameraCaptureSessionImplAndroid.this));
            }

            @Override
            public void onReady(@NonNull android.hardware.camera2.CameraCaptureSession session) {
                // Nothing to record; the event is forwarded as it is.
                handler.post(() -> stateCallback.onReady(CameraCaptureSessionImplAndroid.this));
            }

            @Override
            public void onActive(@NonNull android.hardware.camera2.CameraCaptureSession session) {
                handler.post(() -> stateCallback.onActive(CameraCaptureSessionImplAndroid.this));
            }

            @Override
            public void onClosed(@NonNull android.hardware.camera2.CameraCaptureSession session) {
                synchronized (mLock) {
                    mClosed = true;
                }
                handler.post(() -> stateCallback.onClosed(CameraCaptureSessionImplAndroid.this));
            }
        };
    }
}
