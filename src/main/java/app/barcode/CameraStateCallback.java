/*
 * Handles a camera2 device's opened, disconnected and error events, where the int is the error
 * code; each handler throws RuntimeException.
 */
package app.barcode;

import android.hardware.camera2.CameraDevice;

public class CameraStateCallback extends CameraDevice.StateCallback {

    @Override public void onDisconnected(CameraDevice c) {
        throw new RuntimeException("stub");
    }

    @Override public void onError(CameraDevice c, int i) {
        throw new RuntimeException("stub");
    }

    @Override public void onOpened(CameraDevice c) {
        throw new RuntimeException("stub");
    }
}
