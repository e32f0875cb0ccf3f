package com.tellatec.smartglass.core.camera;

import android.view.Surface;

import androidx.annotation.NonNull;

/**
 * A {@link CaptureListener} with empty default implementations, a simpler
 * {@link #onCaptureStarted(CaptureSession, CaptureRequest, long)} and a post-processing callback
 */
public abstract class CaptureListener2 implements CaptureListener {
    /**
     * Forwards to {@link #onCaptureStarted(CaptureSession, CaptureRequest, long)} with the second long value.
     */
    @Deprecated
    @Override
    public void onCaptureStarted(
        @NonNull final CaptureSession session,
        @NonNull final CaptureRequest request,
        final long timestamp,
        final long frameNumber
    ) {
        // Passes the fourth argument, frameNumber, and drops timestamp, so an override of the
        // three-argument form receives the frame number. Overriding this four-argument form
        // instead bypasses the three-argument one.
        onCaptureStarted(session, request, frameNumber);
    }

    /**
     * A frame is starting to be captured.
     */
    public void onCaptureStarted(
        @NonNull final CaptureSession session,
        @NonNull final CaptureRequest request,
        final long frameNumber) {}

    /**
     * Empty defaults, so a subclass overrides only the callbacks it uses, including
     * onPostProcessCompleted below.
     */
    public void onCaptureCompleted(
        @NonNull final CaptureSession session,
        @NonNull final CaptureRequest request,
        @NonNull final CaptureResult result) {}

    public void onCaptureFailed(
        @NonNull final CaptureSession session,
        @NonNull final CaptureRequest request,
        @NonNull final CaptureFailure failure) {}

    public void onCaptureSequenceCompleted(
        @NonNull final CaptureSession session,
        final int sequenceId,
        final long frameNumber) {}

    public void onCaptureSequenceAborted(@NonNull final CaptureSession session, final int sequenceId) {}

    public void onCaptureBufferLost(
        @NonNull final CaptureSession session,
        @NonNull final CaptureRequest request,
        @NonNull final Surface target,
        final long frame) {}

    /**
     * Post-processing of a capture has completed.
     */
    public void onPostProcessCompleted(
        @NonNull final CaptureSession session,
        @NonNull final CaptureRequest request,
        @NonNull final CaptureResult result) {}
}
