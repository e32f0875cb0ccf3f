/*
 * Handles a camera2 capture session's configured and configure-failed events, and each handler
 * throws RuntimeException.
 */
package app.barcode;

import android.hardware.camera2.CameraCaptureSession;

public class CameraSessionCallback extends CameraCaptureSession.StateCallback {

    @Override public void onConfigureFailed(CameraCaptureSession s) {
        throw new RuntimeException("stub");
    }

    @Override public void onConfigured(CameraCaptureSession s) {
        throw new RuntimeException("stub");
    }
}
