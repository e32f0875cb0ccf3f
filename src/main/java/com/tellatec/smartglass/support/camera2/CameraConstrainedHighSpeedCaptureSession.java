/*
 * Declares the high-speed session variant, whose single method may throw the support library's
 * CameraAccessException.
 */
package com.tellatec.smartglass.support.camera2;

import androidx.annotation.NonNull;

import java.util.List;

/** A capture session for high-speed video: each request becomes a burst at the high frame rate. */
@Deprecated
public interface CameraConstrainedHighSpeedCaptureSession extends CameraCaptureSession {

    @NonNull
    List<CaptureRequest> createHighSpeedRequestList(@NonNull CaptureRequest request) throws CameraAccessException;
}
