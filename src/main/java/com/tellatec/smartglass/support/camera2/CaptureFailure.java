/*
 * Declares the failure details a capture callback receives: frame, reason code, request, sequence
 * and whether an image was still captured.
 */
package com.tellatec.smartglass.support.camera2;

/** Why a capture request produced no result: the platform's or the headset's failure. */
@Deprecated
public abstract class CaptureFailure {
    public abstract long getFrameNumber();

    public abstract int getReason();

    public abstract CaptureRequest getRequest();

    public abstract int getSequenceId();

    public abstract boolean wasImageCaptured();
}
