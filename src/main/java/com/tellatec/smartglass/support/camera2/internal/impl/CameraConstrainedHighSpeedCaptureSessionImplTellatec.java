/*
 * Gives Tellatec-backed sessions the constrained high-speed session interface.
 * createHighSpeedRequestList validates its argument the same way as the Android variant, then
 * checks the inherited session state under mLock before refusing the operation.
 */
package com.tellatec.smartglass.support.camera2.internal.impl;

import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.CameraAccessException;
import com.tellatec.smartglass.support.camera2.CameraCaptureSession;
import com.tellatec.smartglass.support.camera2.CameraConstrainedHighSpeedCaptureSession;
import com.tellatec.smartglass.support.camera2.CaptureRequest;
import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;

import java.util.List;

/**
 * Tellatec variant of the high-speed session. Every call that passes validation ends in
 * CameraAccessException.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public final class CameraConstrainedHighSpeedCaptureSessionImplTellatec extends CameraCaptureSessionImplTellatec implements CameraConstrainedHighSpeedCaptureSession {

    private CameraConstrainedHighSpeedCaptureSessionImplTellatec(@NonNull CameraDeviceImplTellatec device, @NonNull CameraCaptureSession.StateCallback stateCallback,
                                                                 @NonNull Handler handler) {
        super(device, stateCallback, handler);
    }

    @NonNull
    @Override
    public List<CaptureRequest> createHighSpeedRequestList(@NonNull CaptureRequest request) throws CameraAccessException {
        if (request == null) {
            throw new IllegalArgumentException("'request' may not be 'null'.");
        }
        if (!(request instanceof CaptureRequestImplAbstr)) {
            throw new IllegalArgumentException("'request' has an unknown implementation.");
        }
        CaptureRequestImplAbstr req = (CaptureRequestImplAbstr)request;
        // Android-built requests are rejected here with IllegalArgumentException, before any state
        // check.
        if (req.getProvider() != ImplementationProvider.TELLATEC) {
            throw new IllegalArgumentException("'request' and CameraConstrainedHighSpeedCaptureSessionImplTellatec" +
                    " have a different implementation provider");
        }
        synchronized (mLock) {
            // Any state other than OPEN, not only a closed one, gives IllegalStateException. An
            // open session reaches the CameraAccessException below instead.
            if (mState != State.OPEN)
                throw new IllegalStateException("Camera has been closed.");
            throw new CameraAccessException(6,
                    "Tellatec camera doesn't support high speed captures.");
        }
    }

}
