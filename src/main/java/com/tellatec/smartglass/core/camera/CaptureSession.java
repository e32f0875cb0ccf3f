/*
 * Abstract capture session whose single-request methods wrap the request in a one-element list and
 * defer to the burst variants, so subclasses only implement the list forms. Listener receives
 * session lifecycle callbacks and reports configuration failures with one of its error codes.
 */
package com.tellatec.smartglass.core.camera;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class CaptureSession {

    public abstract void abortCaptures();

    // Returns whatever captureBurst returns for the one-element list; listener and handler are
    // passed through unchanged.
    public int capture(@NonNull CaptureRequest request, @Nullable CaptureListener listener, @Nullable Handler handler) {

        List<CaptureRequest> requests = new ArrayList<>();
        requests.add(request);
        return captureBurst(requests, listener, handler);
    }

    public abstract int captureBurst(@NonNull List<CaptureRequest> requests, @Nullable CaptureListener listener, @Nullable Handler handler);

    public abstract void close();

    // Uses the same single-item wrapping as capture, delegated to setRepeatingBurst.
    public int setRepeatingRequest(@NonNull CaptureRequest request, @Nullable CaptureListener listener, @Nullable Handler handler) {

        List<CaptureRequest> requests = new ArrayList<>();
        requests.add(request);
        return setRepeatingBurst(requests, listener, handler);
    }

    public abstract int setRepeatingBurst(@NonNull List<CaptureRequest> requests, @Nullable CaptureListener listener, @Nullable Handler handler);

    public abstract void stopRepeating();

    public interface Listener {

        /**
         * Codes passed as the error argument of onConfigureFailed.
         */
        int ERROR_UNKNOWN = 0;
        int ERROR_INVALID_OUTPUTS = 1;

        void onConfigured(@NonNull CaptureSession session);

        void onConfigureFailed(@NonNull CaptureSession session, int error);

        void onReady(@NonNull CaptureSession session);

        void onActive(@NonNull CaptureSession session);

        void onClosed(@NonNull CaptureSession session);

        void onCaptureQueueEmpty(@NonNull CaptureSession session);
    }
}
