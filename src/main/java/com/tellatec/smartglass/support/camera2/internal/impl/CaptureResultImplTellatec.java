/*
 * Adapts a core Tellatec capture result to the support library's result type, in the same way as
 * the Android wrapper. The constructor converts the result's request for the superclass, and each
 * overridden query checks the inherited validity flag before reading the wrapped core result. get
 * translates a support key to its Tellatec form, reads the raw value and passes it through the
 * key's converter with the request's characteristics, while getKeys maps core keys back to support
 * keys by name.
 */
package com.tellatec.smartglass.support.camera2.internal.impl;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.core.camera.CaptureResult;
import com.tellatec.smartglass.support.camera2.internal.ImplementationException;
import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tellatec Camera API CaptureResult wrapper class. This exposes an Tellatec
 * {@link CaptureResult} through the support library's CaptureResult API.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public final class CaptureResultImplTellatec extends CaptureResultImplAbstr {

    /**
     * Core result read by each query and returned unchanged by getResult.
     */
    private final @NonNull com.tellatec.smartglass.core.camera.CaptureResult mResultTellatec;

    public CaptureResultImplTellatec(@NonNull com.tellatec.smartglass.core.camera.CaptureResult result) {
        // The request is converted through CaptureRequestImplTellatec.fromTellatec, the same
        // conversion TotalCaptureResultImpl uses for its own Tellatec request.
        super(ImplementationProvider.TELLATEC,
                CaptureRequestImplTellatec.fromTellatec(result.getRequest()));
        mResultTellatec = result;
    }

    public @NonNull com.tellatec.smartglass.core.camera.CaptureResult getResult() {
        return mResultTellatec;
    }

    @Override
    public <T, TA, TI> boolean containsKey(Key<T, TA, TI> key) {
        if (!mValid) throw new ImplementationException(
                "Operation on invalid CaptureResult.");
        if (key == null) throw new IllegalArgumentException(
                "Lookup key may not be 'null'.");
        // The key's Tellatec form is passed as it is, even when it is null; unlike get(), nothing
        // here rejects keys with no Tellatec counterpart.
        return mResultTellatec.containsKey(key.toTellatecKey());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T, TA, TI> T get(Key<T, TA, TI> key) {
        if (!mValid) throw new ImplementationException(
                "Operation on invalid CaptureResult.");
        if (key == null) throw new IllegalArgumentException(
                "Lookup key may not be 'null'.");
        // Keys with no Tellatec counterpart are rejected here, before the core result is queried.
        if (key.toTellatecKey() == null) throw new IllegalArgumentException(
                "Lookup key not supported by Tellatec camera: " + key.getName());

        // The value is typed by the key's Tellatec type parameter TI, matching the
        // convertITellatecToE call below rather than the TA type used on the Android path.
        TI value = mResultTellatec.get(key.toTellatecKey());
        return key.getConverter().convertITellatecToE(
                value, mRequest.getCharacteristics(), null, null);
    }

    @Override
    public long getFrameNumber() {
        if (!mValid) throw new ImplementationException(
                "Operation on invalid CaptureResult.");
        // Frame number and sequence id come straight from the core result without conversion.
        return mResultTellatec.getFrameNumber();
    }

    @Override
    public List<Key<?, ?, ?>> getKeys() {
        if (!mValid) throw new ImplementationException(
                "Operation on invalid CaptureResult.");
        List<Key<?,?,?>> result = new ArrayList<>();
        // Tellatec keys without a known counterpart are skipped.
        for (com.tellatec.smartglass.core.camera.CaptureResult.Key keyTellatec :
                mResultTellatec.getKeys()) {
            Key<?, ?, ?> key = com.tellatec.smartglass.support.camera2.CaptureResult
                    .getKeyByTellatecName(keyTellatec.getName());
            if (key != null) {
                // Both an unknown name and an unlisted key drop the entry, so the returned
                // read-only list can be shorter than the core key list.
                if (!key.isUnlisted())
                    result.add(key);
            }
        }
        return Collections.unmodifiableList(result);
    }

    @Override
    public int getSequenceId() {
        if (!mValid) throw new ImplementationException(
                "Operation on invalid CaptureResult.");
        return mResultTellatec.getSequenceId();
    }
}
