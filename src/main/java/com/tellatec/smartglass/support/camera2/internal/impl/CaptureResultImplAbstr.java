/*
 * Base class for capture results that keep a reference to the request they came from. A result is
 * valid exactly when a non-null request was supplied at construction. On an invalid result,
 * getRequest and getTag throw ImplementationException instead of returning null. isValid lets
 * callers check first, and getTag forwards to the request's tag.
 */
package com.tellatec.smartglass.support.camera2.internal.impl;

import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.CaptureRequest;
import com.tellatec.smartglass.support.camera2.CaptureResult;
import com.tellatec.smartglass.support.camera2.internal.ImplementationException;
import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;

@RequiresApi(api = 21)
public abstract class CaptureResultImplAbstr extends CaptureResult {

    public final CaptureRequestImplAbstr mRequest;
    public final boolean mValid;

    public CaptureResultImplAbstr(final ImplementationProvider provider, final CaptureRequestImplAbstr request) {
        super(provider);

        this.mRequest = request;
        this.mValid = (request != null);
    }

    @Override
    public CaptureRequest getRequest() {
        if (!this.mValid)
            throw new ImplementationException("Operation on invalid CaptureResult.");

        return this.mRequest;
    }

    @Override
    public Object getTag() {
        if (!this.mValid)
            throw new ImplementationException("Operation on invalid CaptureResult.");

        return this.mRequest.getTag();
    }

    public boolean isValid() {
        return this.mValid;
    }
}
