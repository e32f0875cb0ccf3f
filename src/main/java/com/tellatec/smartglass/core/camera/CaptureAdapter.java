/*
 * Gives every CaptureListener callback an empty body, so a subclass overrides only the events it
 * handles and the rest are ignored.
 */
package com.tellatec.smartglass.core.camera;

import android.view.Surface;

import androidx.annotation.NonNull;

/**
 * @deprecated Use {@link CaptureListener2}
 */
@Deprecated
public abstract class CaptureAdapter implements CaptureListener {
    /**
     * Keeps both long values and forwards nothing, unlike CaptureListener2, so a subclass must
     * override this four-argument form to see capture starts.
     */
    public void onCaptureStarted(
        @NonNull final CaptureSession session,
        @NonNull final CaptureRequest request,
        final long timestamp,
        final long frameNumber) {}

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

    /**
     * Buffer loss is ignored unless overridden; frame carries the frame number that
     * CaptureListener passes here.
     */
    public void onCaptureBufferLost(
        @NonNull final CaptureSession session,
        @NonNull final CaptureRequest request,
        @NonNull final Surface target,
        final long frame) {}
}
