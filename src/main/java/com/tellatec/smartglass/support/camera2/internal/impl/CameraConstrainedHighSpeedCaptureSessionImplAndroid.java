/*
 * Wraps the platform's constrained high-speed capture session in the support library's session
 * interface for Android-backed devices. The static factory first builds the wrapper, then asks the
 * platform device to create the session, passing the wrapper's mASCB as the state callback.
 * createHighSpeedRequestList accepts only requests built by the Android backend. It unwraps each
 * request to its platform form, lets the platform session expand it into a list of requests, and
 * wraps each result again. Work on the platform session runs under the inherited mLock and is
 * refused once mClosed is set.
 */
package com.tellatec.smartglass.support.camera2.internal.impl;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.CameraAccessException;
import com.tellatec.smartglass.support.camera2.CameraCaptureSession;
import com.tellatec.smartglass.support.camera2.CameraConstrainedHighSpeedCaptureSession;
import com.tellatec.smartglass.support.camera2.CaptureRequest;
import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;

import java.util.ArrayList;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.M)
public final class CameraConstrainedHighSpeedCaptureSessionImplAndroid extends CameraCaptureSessionImplAndroid implements CameraConstrainedHighSpeedCaptureSession {

    /**
     * The constructor is private, so instances come only from createAndroidSurfaceList.
     */
    private CameraConstrainedHighSpeedCaptureSessionImplAndroid(@NonNull CameraDeviceImplAndroid device, @NonNull CameraCaptureSession.StateCallback stateCallback,
                                                                @NonNull Handler handler) {
        super(device, stateCallback, handler);
    }

    @NonNull
    public static CameraCaptureSessionImplAndroid createAndroidSurfaceList(@NonNull CameraDeviceImplAndroid device, @NonNull List<Surface> outputs,
                                                                           @NonNull CameraCaptureSession.StateCallback stateCallback, @NonNull Handler handler) throws CameraAccessException {
        // The wrapper must exist before the platform call, because its mASCB is the callback
        // through which the platform reports session state.
        CameraCaptureSessionImplAndroid obj = new CameraConstrainedHighSpeedCaptureSessionImplAndroid(device, stateCallback, handler);
        if (outputs == null)
            throw new IllegalArgumentException("'surfaces' may not be 'null'.");
        if (outputs.isEmpty())
            throw new IllegalArgumentException("'surfaces' may not be empty");
        try {
            // The platform delivers callbacks on a main-looper Handler; the handler argument is
            // used only by the super constructor. A platform CameraAccessException is rethrown as
            // the support library's CameraAccessException.
            device.getDevice().createConstrainedHighSpeedCaptureSession(outputs, obj.mASCB, new Handler(Looper.getMainLooper()));
        } catch (android.hardware.camera2.CameraAccessException e) {
            throw new CameraAccessException(e);
        }
        return obj;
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
        // Only Android-built requests can be unwrapped to a platform request. The cast to
        // CaptureRequestImplAndroid further down relies on this check.
        if (req.getProvider() != ImplementationProvider.ANDROID) {
            throw new IllegalArgumentException("'request' and CameraConstrainedHighSpeedCaptureSessionImplTellatec" +
                    " have a different implementation provider");
        }
        // The closed check and the platform call run under mLock, so a concurrent close cannot
        // happen between them.
        synchronized (mLock) {
            if (mClosed)
                throw new IllegalStateException("Camera has been closed.");
            try {
                // The cast assumes mSessionAndroid holds the constrained high-speed session
                // created by the factory.
                List<android.hardware.camera2.CaptureRequest> reqs =
                        ((android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession) mSessionAndroid)
                                .createHighSpeedRequestList(((CaptureRequestImplAndroid)req).getRequest());
                List<CaptureRequest> requests = new ArrayList<CaptureRequest>(reqs.size());
                for (android.hardware.camera2.CaptureRequest r : reqs) {
                    // Each platform request is wrapped together with the caller's original request
                    // wrapper req.
                    requests.add((CaptureRequest)new CaptureRequestImplAndroid(r, req));
                }
                return requests;
            } catch (android.hardware.camera2.CameraAccessException e) {
                throw new CameraAccessException(e);
            }
        }
    }

}
