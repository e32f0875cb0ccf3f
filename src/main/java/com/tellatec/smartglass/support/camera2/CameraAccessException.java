/*
 * Wraps a camera failure with an int reason. The reason is either copied from a platform
 * CameraAccessException, which is kept as cause and message, or given directly with a message.
 */
package com.tellatec.smartglass.support.camera2;

import androidx.annotation.NonNull;

/**
 * A camera could not be reached or used. The reason codes are those of
 * android.hardware.camera2.CameraAccessException; a platform exception keeps its own.
 */
@Deprecated
public class CameraAccessException extends Exception {
    private final int mReason;

    public CameraAccessException(@NonNull android.hardware.camera2.CameraAccessException cause) {
        super(cause.getMessage(), cause);
        mReason = cause.getReason();
    }

    public CameraAccessException(int reason, String message) {
        super(message);
        mReason = reason;
    }

    /**
     * Fixed at construction.
     */
    public final int getReason() {
        return mReason;
    }
}
