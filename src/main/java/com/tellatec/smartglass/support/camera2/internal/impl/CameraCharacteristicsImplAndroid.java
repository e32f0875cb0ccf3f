/*
 * Reads a phone camera's characteristics through the support library's keys. A key may name a
 * platform counterpart through toAndroidKey; keys without one are reported as missing. Values read
 * from the platform pass through the key's converter, with this object and two nulls as the extra
 * arguments. The three key lists translate platform keys by name and keep only those the library
 * knows and lists.
 */
package com.tellatec.smartglass.support.camera2.internal.impl;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.CameraCharacteristics;
import com.tellatec.smartglass.support.camera2.CaptureRequest;
import com.tellatec.smartglass.support.camera2.CaptureResult;
import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Characteristics of a phone camera: every key with a platform counterpart is read from the
 * wrapped android.hardware.camera2.CameraCharacteristics through the key's converter.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public final class CameraCharacteristicsImplAndroid extends CameraCharacteristics {
    private final android.hardware.camera2.CameraCharacteristics mCharsAndroid;

    public CameraCharacteristicsImplAndroid(@NonNull android.hardware.camera2.CameraCharacteristics characteristics) {
        super(ImplementationProvider.ANDROID);
        // Checked at run time as well, since @NonNull is not enforced; without it a null would
        // fail only on the first read.
        if (characteristics == null)
            throw new IllegalArgumentException("Input characteristics may not be 'null'.");
        mCharsAndroid = characteristics;
    }

    @NonNull
    public android.hardware.camera2.CameraCharacteristics getCharacteristics() {
        return mCharsAndroid;
    }

    @Override
    public boolean containsKey(@NonNull Key<?, ?, ?> key) {
        if (key == null)
            throw new IllegalArgumentException("'key' may not be 'null'.");
        // A key with no platform counterpart gives false without a lookup; otherwise the key is
        // present when the platform returns a non-null value.
        return key.toAndroidKey() != null && mCharsAndroid.get(key.toAndroidKey()) != null;
    }

    @Nullable
    @Override
    public <TE, TIA, TII> TE get(@NonNull Key<TE, TIA, TII> key) {
        if (key == null)
            throw new IllegalArgumentException("'key' may not be 'null'.");
        // No counterpart gives null, the same answer as for a value the platform lacks.
        if (key.toAndroidKey() == null)
            return null;
        TIA value = mCharsAndroid.get(key.toAndroidKey());
        // Platform nulls are returned without calling the converter, so converters only see real
        // values.
        return value == null ? null : key.getConverter().convertIAndroidToE(value, this, null, null);
    }

    @NonNull
    @Override
    public List<CaptureRequest.Key<?, ?, ?>> getAvailableCaptureRequestKeys() {
        List<CaptureRequest.Key<?, ?, ?>> keys = new ArrayList<>();
        for (android.hardware.camera2.CaptureRequest.Key<?> aKey : mCharsAndroid.getAvailableCaptureRequestKeys()) {
            // Matched by name. Platform keys unknown to this library, or marked unlisted, are left
            // out, so the list can be shorter than the platform's.
            CaptureRequest.Key<?, ?, ?> key = CaptureRequest.getKeyByAndroidName(aKey.getName());
            if (key != null && !key.isUnlisted())
                keys.add(key);
        }
        // Read-only, and a new list is built on every call.
        return Collections.unmodifiableList(keys);
    }

    @NonNull
    @Override
    public List<CaptureResult.Key<?, ?, ?>> getAvailableCaptureResultKeys() {
        List<CaptureResult.Key<?, ?, ?>> keys = new ArrayList<>();
        for (android.hardware.camera2.CaptureResult.Key<?> aKey : mCharsAndroid.getAvailableCaptureResultKeys()) {
            CaptureResult.Key<?, ?, ?> key = CaptureResult.getKeyByAndroidName(aKey.getName());
            if (key != null && !key.isUnlisted())
                keys.add(key);
        }
        return Collections.unmodifiableList(keys);
    }

    @NonNull
    @Override
    public List<Key<?, ?, ?>> getKeys() {
        List<Key<?, ?, ?>> keys = new ArrayList<>();
        for (android.hardware.camera2.CameraCharacteristics.Key<?> aKey : mCharsAndroid.getKeys()) {
            // Same name-based filtering as the request and result key lists.
            Key<?, ?, ?> key = CameraCharacteristics.getKeyByAndroidName(aKey.getName());
            if (key != null && !key.isUnlisted())
                keys.add(key);
        }
        return Collections.unmodifiableList(keys);
    }
}
