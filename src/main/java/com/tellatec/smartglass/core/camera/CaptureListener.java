package com.tellatec.smartglass.core.camera;

import android.view.Surface;

import androidx.annotation.NonNull;

/**
 * Interface for receivers of capture results
 */
public interface CaptureListener {

    /**
     * A frame is starting to be captured.
     *
     * @param session     {@link CaptureSession} that started the capture
     * @param request     request that initiated the capture
     * @param timestamp   the first long value reported for this capture
     * @param frameNumber the second long value reported for this capture
     */
    void onCaptureStarted(
        @NonNull CaptureSession session,
        @NonNull CaptureRequest request,
        long timestamp,
        long frameNumber
    );

    /**
     * A capture was completed successfully.
     *
     * @param session     {@link CaptureSession} that produced this capture
     * @param request     request that produced this capture
     * @param result      metadata produced during this capture
     */
    void onCaptureCompleted(
        @NonNull CaptureSession session,
        @NonNull CaptureRequest request,
        @NonNull CaptureResult result
    );

    /**
     * A capture failed.
     *
     * @param session     {@link CaptureSession} that triggered the capture
     * @param request     request that was captured
     * @param failure     {@link CaptureFailure} instance, providing more info about the failure.
     * @see CaptureFailure
     */
    void onCaptureFailed(
        @NonNull CaptureSession session,
        @NonNull CaptureRequest request,
        @NonNull CaptureFailure failure
    );

    /**
     * A capture sequence has finished.
     *
     * @param session         {@link CaptureSession} that finished the sequence
     * @param sequenceId      the ID of the sequence
     * @param lastFrameNumber the last frame number of the sequence
     */
    void onCaptureSequenceCompleted(
        @NonNull CaptureSession session,
        int sequenceId,
        long lastFrameNumber
    );

    /**
     * A capture sequence has been aborted.
     *
     * @param session    {@link CaptureSession} that was active
     * @param sequenceId the ID of the sequence that was aborted
     */
    void onCaptureSequenceAborted(
        @NonNull CaptureSession session,
        int sequenceId
    );

    /**
     * A frame buffer was lost before delivery to the given surface.
     */
    void onCaptureBufferLost(
        @NonNull CaptureSession session,
        @NonNull CaptureRequest request,
        @NonNull Surface surface,
        long frameNumber
    );
}
