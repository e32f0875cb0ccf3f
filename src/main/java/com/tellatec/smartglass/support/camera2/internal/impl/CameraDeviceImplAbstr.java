/*
 * Shared base for camera device wrappers. It holds the backend provider, the manager, the
 * characteristics, the camera id, and the app's state callback together with the Handler that
 * callback runs on, all fixed at construction. mState is public and mutable; this class only sets
 * its starting value.
 */
package com.tellatec.smartglass.support.camera2.internal.impl;

import android.os.Handler;
import android.os.Looper;

import com.tellatec.smartglass.support.camera2.CameraCharacteristics;
import com.tellatec.smartglass.support.camera2.CameraDevice;
import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;

public abstract class CameraDeviceImplAbstr implements CameraDevice {

    public enum DeviceState {
        OPENING, OPENED, CLOSING, CLOSED, ERROR;
    }

    public final ImplementationProvider mProvider;

    /**
     * Every device starts in OPENING; nothing in this class moves it to another state.
     */
    public DeviceState mState = DeviceState.OPENING;

    public final Handler mCallbackHandler;
    public final CameraDevice.StateCallback mCallback;
    public final CameraManagerImpl mManager;
    public final CameraCharacteristics mChars;
    public final String mCameraId;

    public CameraDeviceImplAbstr(ImplementationProvider provider, CameraManagerImpl manager, CameraCharacteristics chars,
            String cameraId, CameraDevice.StateCallback callback, Handler callbackHandler) {
        mProvider = provider;
        mManager = manager;
        // manager, callback and chars are required. provider and cameraId are not checked, so
        // getProvider() and getId() can return null.
        if (manager == null)
            throw new IllegalArgumentException("'manager' may not be 'null'");
        if (callback == null)
            throw new IllegalArgumentException("'callback' may not be 'null'");
        if (chars == null)
            throw new IllegalArgumentException("'chars' may not be 'null'");
        mCallback = callback;
        // A null handler is replaced by one bound to the constructing thread's looper.
        // Constructing on a thread without a looper throws IllegalArgumentException.
        if (callbackHandler == null) {
            // fall back to the calling thread's looper
            Looper looper = Looper.myLooper();
            if (looper == null)
                throw new IllegalArgumentException("Couldn't get handler for the current thread.");
            callbackHandler = new Handler(looper);
        }
        mCallbackHandler = callbackHandler;
        mChars = chars;
        mCameraId = cameraId;
    }

    @Override
    public String getId() {
        return mCameraId;
    }

    public ImplementationProvider getProvider() {
        return mProvider;
    }

}
