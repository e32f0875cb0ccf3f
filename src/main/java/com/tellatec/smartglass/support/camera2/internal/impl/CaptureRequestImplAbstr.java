package com.tellatec.smartglass.support.camera2.internal.impl;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.CameraCharacteristics;
import com.tellatec.smartglass.support.camera2.CaptureRequest;
import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;

/**
 * Compatibility implementation of Tellatec camera capture request.
 * <p>
 * This is an abstract implementation class which provides a platform neutral capture request
 * implementation. Platform specific classes handle the conversion.
 */
@RequiresApi(api=Build.VERSION_CODES.LOLLIPOP)
public abstract class CaptureRequestImplAbstr extends CaptureRequest {
    /**
     * Both fields are null until their setters are called.
     */
    public CameraCharacteristics mChars;
    public Object mTag;

    /**
     * Creates a new abstract instance of {@link CaptureRequestImplAbstr} class.
     * <p>
     * This constructor will be called by platform specific classes and calls
     * {@link CaptureRequest} constructor with given parameter.
     *
     * @param provider
     *          Capture request provider.
     */
    public CaptureRequestImplAbstr(ImplementationProvider provider) {
        // Subclasses pass their provider. fromAndroid and fromTellatec choose the subclass.
        super(provider);
    }

    /**
     * Handles conversion from {@link android.hardware.camera2} to {@link CaptureRequest} using
     * {@link CaptureRequestImplAndroid}.
     *
     * @param request
     *          {@link android.hardware.camera2} capture request to be converted.
     * @return {@link CaptureRequest} object converted from {@link android.hardware.camera2} counterpart.
     */
    public static CaptureRequestImplAbstr fromAndroid(android.hardware.camera2.CaptureRequest request) {
        // The Android-specific conversion lives in CaptureRequestImplAndroid.
        return CaptureRequestImplAndroid.fromAndroid(request);
    }

    /**
     * Handles conversion from {@link com.tellatec.smartglass.core.camera} to {@link CaptureRequest}
     * using {@link CaptureRequestImplTellatec}.
     *
     * @param request
     *          {@link com.tellatec.smartglass.core.camera} capture request to be converted.
     * @return {@link CaptureRequest} object converted from {@link com.tellatec.smartglass.core.camera}
     *          counterpart.
     */
    public static CaptureRequestImplAbstr fromTellatec(com.tellatec.smartglass.core.camera.CaptureRequest request) {
        // The headset-specific conversion lives in CaptureRequestImplTellatec.
        return CaptureRequestImplTellatec.fromTellatec(request);
    }

    /**
     * Returns the characteristics of the camera which captured the image.
     *
     * @return Characteristics of the camera.
     */
    public CameraCharacteristics getCharacteristics() {
        // Returns null until setCharacteristics has been called.
        return mChars;
    }

    /* (non-Javadoc)
     * @see com.tellatec.smartglass.support.camera2.CaptureRequest#getTag()
     */
    @Override
    public Object getTag() {
        // Returns the user tag set by setTag, or null if none was set.
        return mTag;
    }

    /**
     * Sets characteristics of the camera which captured the image.
     *
     * @param chars Camera which captured the image.
     */
    public void setCharacteristics(CameraCharacteristics chars) {
        mChars = chars;
    }

    /**
     * Sets user tag which will be attached to this {@link CaptureRequest} object.
     *
     * @param tag User tag.
     */
    public void setTag(Object tag) {
        mTag = tag;
    }
}
