/*
 * Adapts a platform capture result to the support library's result type. The constructor converts
 * the result's request for the superclass. Each overridden query first checks the inherited
 * validity flag and then reads the wrapped platform result. Lookups translate a support key to its
 * platform key, and get passes the raw value through the key's converter together with the
 * request's characteristics; getKeys maps platform keys back to support keys by name.
 */
package com.tellatec.smartglass.support.camera2.internal.impl;

import android.hardware.camera2.CaptureResult;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.internal.ImplementationException;
import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Android Camera API CaptureResult wrapper class. This exposes an Android
 * {@link CaptureResult} through the support library's CaptureResult API.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public final class CaptureResultImplAndroid extends CaptureResultImplAbstr {

    /**
     * Platform result read by each query; getResult hands it out unchanged so DNG creation can use
     * the platform object directly.
     */
    private final @NonNull CaptureResult mResultAndroid;

    public CaptureResultImplAndroid(@NonNull CaptureResult result) {
        // The platform result's own request is converted here so that get can later reach camera
        // characteristics through mRequest.
        super(ImplementationProvider.ANDROID,
                CaptureRequestImplAndroid.fromAndroid(result.getRequest()));
        mResultAndroid = result;
    }

    public @NonNull CaptureResult getResult() {
        return mResultAndroid;
    }

    @Override
    public <T, TA, TI> boolean containsKey(Key<T, TA, TI> key) {
        if (!mValid) throw new ImplementationException(
                "Operation on invalid CaptureResult.");
        if (key == null) throw new IllegalArgumentException(
                "Lookup key may not be 'null'.");
        // A support key with no platform counterpart is reported as absent rather than rejected,
        // unlike get, where the same key throws IllegalArgumentException.
        CaptureResult.Key<TA> keyA = key.toAndroidKey();

        if (keyA == null) return false;

        // A key the platform result lacks yields null here, so a missing entry gives false.
        TA value = mResultAndroid.get(key.toAndroidKey());
        return (value != null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T, TA, TI> T get(Key<T, TA, TI> key) {
        if (!mValid) throw new ImplementationException(
                "Operation on invalid CaptureResult.");
        if (key == null) throw new IllegalArgumentException(
                "Lookup key may not be 'null'.");
        if (key.toAndroidKey() == null) throw new IllegalArgumentException(
                "Lookup key not supported by Android camera: " + key.getName());

        TA value = mResultAndroid.get(key.toAndroidKey());
        // The platform value may be null when the key is absent; it is handed to the converter
        // unchanged, so the converter decides what null becomes.
        return key.getConverter().convertIAndroidToE(
                value, mRequest.getCharacteristics(), null, null);
    }

    @Override
    public long getFrameNumber() {
        if (!mValid) throw new ImplementationException(
                "Operation on invalid CaptureResult.");
        return mResultAndroid.getFrameNumber();
    }

    @Override
    public List<Key<?, ?, ?>> getKeys() {
        if (!mValid) throw new ImplementationException(
                "Operation on invalid CaptureResult.");
        List<Key<?,?,?>> result = new ArrayList<>();
        // Android keys without a known counterpart are skipped.
        for (CaptureResult.Key keyAndroid : mResultAndroid.getKeys()) {
            Key<?, ?, ?> key = com.tellatec.smartglass.support.camera2.CaptureResult
                    .getKeyByAndroidName(keyAndroid.getName());
            if (key != null) {
                // Keys matched by name but marked unlisted are left out too; for example, three
                // platform keys of which one has no match and one is unlisted yield a one-element
                // list.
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
        return mResultAndroid.getSequenceId();
    }
}
