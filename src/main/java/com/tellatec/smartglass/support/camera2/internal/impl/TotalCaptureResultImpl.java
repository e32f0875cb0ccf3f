/*
 * Presents one capture's full result, backed either by a platform TotalCaptureResult or by a
 * single core Tellatec result. Each constructor wraps the result as a CaptureResultImplAbstr,
 * converts its request and fills a partial-results list. Validity is fixed at construction as
 * whether that request conversion returned non-null. Each overridden query checks that flag first,
 * then delegates metadata lookups to the wrapped result, while the request, tag and partials come
 * from this class's own fields.
 */
package com.tellatec.smartglass.support.camera2.internal.impl;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.CaptureRequest;
import com.tellatec.smartglass.support.camera2.CaptureResult;
import com.tellatec.smartglass.support.camera2.TotalCaptureResult;
import com.tellatec.smartglass.support.camera2.internal.ImplementationException;
import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tellatec's Camera API TotalCaptureResult wrapper class. This is the wrapper for
 * {@code TotalCaptureResult} (in the public API) for any camera.
 *
 * <p>
 * A {@code TotalCaptureResult} is assembled from the set of partial results
 * and provides access to the full metadata state at the end of a single frame capture.
 * </p>
 *
 * @see TotalCaptureResult
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public final class TotalCaptureResultImpl extends TotalCaptureResult {

    private final @NonNull CaptureResultImplAbstr mResult;
    /**
     * Wrapped partial results; for the Tellatec constructor this holds just mResult itself.
     */
    private final @NonNull List<CaptureResult> mPartials;
    private final @Nullable CaptureRequestImplAbstr mRequest;
    /**
     * True exactly when mRequest is non-null, so getTag dereferences mRequest only when a request
     * is present.
     */
    private final boolean mValid;

    public TotalCaptureResultImpl(@NonNull android.hardware.camera2.TotalCaptureResult result) {
        super(ImplementationProvider.ANDROID);
        // The platform total result is itself a CaptureResult, so it is wrapped directly;
        // getImplementationAndroid relies on this to cast it back.
        mResult = new CaptureResultImplAndroid(result);
        // Conversion here goes through CaptureRequestImplAbstr.fromAndroid, and a null return
        // makes the whole instance invalid.
        mRequest = CaptureRequestImplAbstr.fromAndroid(result.getRequest());
        mValid = (mRequest != null);
        List<android.hardware.camera2.CaptureResult> partialsAndroid = result.getPartialResults();
        // Partials are copied into a new list, each wrapped in its own CaptureResultImplAndroid,
        // even when the instance is invalid; an empty platform list gives an empty list.
        mPartials = new ArrayList<>(partialsAndroid.size());
        for (android.hardware.camera2.CaptureResult partial : partialsAndroid)
            mPartials.add(new CaptureResultImplAndroid(partial));
    }

    public TotalCaptureResultImpl(@NonNull com.tellatec.smartglass.core.camera.CaptureResult result) {
        super(ImplementationProvider.TELLATEC);
        mResult = new CaptureResultImplTellatec(result);
        mRequest = CaptureRequestImplTellatec.fromTellatec(result.getRequest());
        mValid = (mRequest != null);
        // The core result has no partials of its own, so the list holds one entry, the same object
        // as mResult.
        mPartials = new ArrayList<>();
        mPartials.add(mResult);
    }

    /**
     * Only valid for the Android constructor: mResult wraps the platform TotalCaptureResult
     * itself, so the downcast holds. On an Tellatec-backed instance the cast throws
     * ClassCastException.
     */
    public android.hardware.camera2.TotalCaptureResult getImplementationAndroid() {
        return (android.hardware.camera2.TotalCaptureResult) ((CaptureResultImplAndroid) mResult).getResult();
    }

    public boolean isValid() {
        return mValid;
    }

    @Override
    public <T, TA, TI> boolean containsKey(Key<T, TA, TI> key) {
        if (!mValid) throw new ImplementationException(
                "Operation on invalid TotalCaptureResult.");
        if (key == null) throw new IllegalArgumentException(
                "Lookup key may not be 'null'.");
        // The null key is rejected here with this class's message, before the wrapped result is
        // reached.
        return mResult.containsKey(key);
    }

    @Override
    public <T, TA, TI> T get(Key<T, TA, TI> key) {
        if (!mValid) throw new ImplementationException(
                "Operation on invalid TotalCaptureResult.");
        if (key == null) throw new IllegalArgumentException(
                "Lookup key may not be 'null'.");
        return mResult.get(key);
    }

    @Override
    public long getFrameNumber() {
        if (!mValid) throw new ImplementationException(
                "Operation on invalid TotalCaptureResult.");
        return mResult.getFrameNumber();
    }

    @Override
    public List<Key<?, ?, ?>> getKeys() {
        if (!mValid) throw new ImplementationException(
                "Operation on invalid TotalCaptureResult.");
        return mResult.getKeys();
    }

    @Override
    public List<CaptureResult> getPartialResults() {
        if (!mValid) throw new ImplementationException(
                "Operation on invalid TotalCaptureResult.");
        // The caller gets a read-only view of the internal list, not a copy.
        return Collections.unmodifiableList(mPartials);
    }

    @Override
    public CaptureRequest getRequest() {
        if (!mValid) throw new ImplementationException(
                "Operation on invalid TotalCaptureResult.");
        return mRequest;
    }

    @Override
    public int getSequenceId() {
        if (!mValid) throw new ImplementationException(
                "Operation on invalid TotalCaptureResult.");
        return mResult.getSequenceId();
    }

    @Override
    public Object getTag() {
        if (!mValid) throw new ImplementationException(
                "Operation on invalid TotalCaptureResult.");
        // The tag comes from the converted request, not from the wrapped result.
        return mRequest.getTag();
    }
}
