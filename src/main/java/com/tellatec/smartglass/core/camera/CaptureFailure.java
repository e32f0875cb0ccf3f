package com.tellatec.smartglass.core.camera;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

/**
 * A failed capture.
 *
 * @see CaptureListener#onCaptureFailed(CaptureSession, CaptureRequest, CaptureFailure)
 */
public abstract class CaptureFailure {
    /**
     * The capture failed due to an error
     *
     * @see #getReason()
     */
    public static final int REASON_ERROR = 0;

    /**
     * The capture failed because it was flushed
     *
     * @see #getReason()
     */
    public static final int REASON_FLUSHED = 1;

    /**
     * The frame number of the failed capture.
     *
     * @return the frame number
     */
    @CheckResult
    public abstract long getFrameNumber();

    /**
     * The failed request.
     *
     * @return the original request associated with the failed capture
     * @see #getFrameNumber
     */
    @CheckResult
    @NonNull
    public abstract CaptureRequest getRequest();

    /**
     * The sequence ID for this failed capture.
     *
     * @return The ID for the sequence of requests that this capture failure is
     * associated with.
     */
    @CheckResult
    public abstract int getSequenceId();

    /**
     * Determine if the image was captured.
     */
    @CheckResult
    public abstract boolean wasImageCaptured();

    /**
     * Get the reason for the failure.
     *
     * @return The reason the capture failed.
     * @see #REASON_ERROR
     * @see #REASON_FLUSHED
     */
    @CheckResult
    public abstract int getReason();
}
