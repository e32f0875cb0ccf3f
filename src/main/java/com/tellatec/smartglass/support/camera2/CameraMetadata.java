/*
 * Ties every metadata object to the camera stack that made it, so phone objects can be told from
 * headset ones. It also lists the object's keys, typed by subclass.
 */
package com.tellatec.smartglass.support.camera2;

import androidx.annotation.NonNull;

import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;

import java.util.List;

/**
 * Base of characteristics, requests and results: which camera stack they come from, and the keys
 * they hold.
 */
@Deprecated
public abstract class CameraMetadata<TKey> {
    /**
     * Set once at construction and never reassigned.
     */
    private final ImplementationProvider mProvider;

    protected CameraMetadata(@NonNull ImplementationProvider provider) {
        mProvider = provider;
    }

    @NonNull
    public ImplementationProvider getProvider() {
        return mProvider;
    }

    @NonNull
    public abstract List<TKey> getKeys();
}
