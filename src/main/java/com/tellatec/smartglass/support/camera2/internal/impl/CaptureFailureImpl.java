package com.tellatec.smartglass.support.camera2.internal.impl;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.CaptureFailure;
import com.tellatec.smartglass.support.camera2.CaptureRequest;
import com.tellatec.smartglass.support.camera2.internal.ImplementationException;

/**
 * Compatibility implementation of Tellatec camera capture failure.
 * <p>
 * This is the Android >= 5.0 implementation of {@link CaptureFailure}.
 */
@RequiresApi(api=Build.VERSION_CODES.LOLLIPOP)
public final class CaptureFailureImpl extends CaptureFailure {
    /**
     * All values are copied once at construction.
     */
    private final long mFrameNumber;
    private final int mReason;
    private final CaptureRequest mRequest;
    private final int mSequenceId;
    private final boolean mWasCaptured;
    private final boolean mValid;

    /**
     * Creates a new instance of {@link CaptureFailureImpl} class.
     * <p>
     * This constructor uses properties from given {@link android.hardware.camera2.CaptureFailure}.
     * If given {@link android.hardware.camera2.CaptureFailure} was obtained from a
     * {@link android.hardware.camera2.CaptureRequest}, which wasn't created using this API, this
     * instance of {@link CaptureFailureImpl} will be invalid and {@link #getRequest()} will throw.
     *
     * @param failure {@link android.hardware.camera2.CaptureFailure} acquired from internal camera.
     */
    public CaptureFailureImpl(android.hardware.camera2.CaptureFailure failure) {
        // Only a platform request whose tag is a support CaptureRequest gives a valid instance.
        // The other values are copied either way, so they stay readable on an invalid instance.
        Object o = failure.getRequest().getTag();
        if (o instanceof CaptureRequest) {
            mValid = true;
            mRequest = (CaptureRequest)o;
            mReason = failure.getReason();
            mSequenceId = failure.getSequenceId();
            mFrameNumber = failure.getFrameNumber();
            mWasCaptured = failure.wasImageCaptured();
        } else {
            mValid = false;
            mRequest = null;
            mReason = failure.getReason();
            mSequenceId = failure.getSequenceId();
            mFrameNumber = failure.getFrameNumber();
            mWasCaptured = failure.wasImageCaptured();
        }
    }

    /**
     * Creates a new instance of {@link CaptureFailureImpl} class.
     * <p>
     * This constructor uses properties from given
     * {@link com.tellatec.smartglass.core.camera.CaptureFailure}.
     * If given {@link com.tellatec.smartglass.core.camera.CaptureFailure} was obtained from a
     * {@link com.tellatec.smartglass.core.camera.CaptureRequest}, which wasn't created using this API,
     * this instance of {@link CaptureFailureImpl} will be invalid and {@link #getRequest()} will throw.
     *
     * @param failure {@link com.tellatec.smartglass.core.camera.CaptureFailure} acquired from Tellatec camera.
     */
    public CaptureFailureImpl(com.tellatec.smartglass.core.camera.CaptureFailure failure) {
        // The same rule as the Android constructor applies to headset failures.
        Object o = failure.getRequest().getTag();
        if (o instanceof CaptureRequest) {
            mValid = true;
            mRequest = (CaptureRequest)o;
            mReason = failure.getReason();
            mSequenceId = failure.getSequenceId();
            mFrameNumber = failure.getFrameNumber();
            mWasCaptured = failure.wasImageCaptured();
        } else {
            mValid = false;
            mRequest = null;
            mReason = failure.getReason();
            mSequenceId = failure.getSequenceId();
            mFrameNumber = failure.getFrameNumber();
            mWasCaptured = failure.wasImageCaptured();
        }
    }

    /* (non-Javadoc)
     * @see com.tellatec.smartglass.support.camera2.CaptureFailure#getFrameNumber()
     */
    @Override
    public long getFrameNumber() {
        return mFrameNumber;
    }

    /* (non-Javadoc)
     * @see com.tellatec.smartglass.support.camera2.CaptureFailure#getReason()
     */
    @Override
    public int getReason() {
        return mReason;
    }

    /* (non-Javadoc)
     * @see com.tellatec.smartglass.support.camera2.CaptureFailure#getRequest()
     */
    @Override
    public CaptureRequest getRequest() {
        // An invalid instance throws ImplementationException here instead of returning null.
        if (mValid)
            return mRequest;

        throw new ImplementationException("Operation on invalid CaptureResult.");
    }

    /* (non-Javadoc)
     * @see com.tellatec.smartglass.support.camera2.CaptureFailure#getSequenceId()
     */
    @Override
    public int getSequenceId() {
        return mSequenceId;
    }

    /* (non-Javadoc)
     * @see com.tellatec.smartglass.support.camera2.CaptureFailure#wasImageCaptured()
     */
    @Override
    public boolean wasImageCaptured() {
        return mWasCaptured;
    }
}
