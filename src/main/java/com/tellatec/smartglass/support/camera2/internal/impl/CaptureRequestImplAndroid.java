/*
 * Adapts Android camera2 capture requests to the library's own CaptureRequest type, so that
 * callers work with library keys instead of Android keys. A wrapper gets its Android request in
 * one of two ways. The Builder sets the new wrapper as the Android request's tag before building,
 * so that fromAndroid can find it through getTag. The public constructor wraps an existing Android
 * request and records the pair in a static map, which fromAndroid checks when the tag is not a
 * wrapper. Each key read or write goes through that key's converter together with the camera
 * characteristics. The zoom and offset keys are rejected by get and set, while containsKey answers
 * them through the crop region.
 */
package com.tellatec.smartglass.support.camera2.internal.impl;

import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.view.Surface;

import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.CameraCharacteristics;
import com.tellatec.smartglass.support.camera2.internal.ImplementationException;
import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps the Android camera implementation of {@link CaptureRequest}.
 *
 * @see com.tellatec.smartglass.support.camera2.CaptureRequest
 */
@RequiresApi(api = 21)
public final class CaptureRequestImplAndroid extends CaptureRequestImplAbstr {

    /**
     * The wrapped Android request.
     */
    private CaptureRequest mRequestAndroid;

    /**
     * Constructs an empty CHS request; the Android request is attached later by the {@link Builder}.
     */
    private CaptureRequestImplAndroid() {
        super(ImplementationProvider.ANDROID);
    }

    /**
     * Maps Android requests to the wrappers made by the public constructor. Only that constructor
     * adds entries, and nothing shown here removes them.
     */
    private static Map<CaptureRequest, CaptureRequestImplAbstr> chsrequests = new HashMap<>();

    /**
     * Constructs a new CHS request for the Android {@link CaptureRequest} instance passed as a parameter,
     * taking the tag and characteristics from {@code basisChs}, and registers it against that Android request.
     * <p>
     * Throws an {@link ImplementationException} if the Android request was created by the compatibility library
     * or has already been registered.
     * </p>
     *
     * @param basisAndroid The request being wrapped by the CHS request.
     * @param basisChs     The CHS request providing tag and characteristics.
     */
    public CaptureRequestImplAndroid(final CaptureRequest basisAndroid, final CaptureRequestImplAbstr basisChs) {
        super(ImplementationProvider.ANDROID);

        // A request built by this Builder carries its wrapper as its tag, and a request that was
        // already wrapped is in the map, so both are refused. As a result, each Android request
        // has at most one wrapper.
        if (fromAndroid(basisAndroid) != null)
            throw new ImplementationException("Tried to pass an Android CaptureRequest created by the compatibility library as a CHS request.");
        if (chsrequests.containsKey(basisAndroid))
            throw new ImplementationException("Tried to repackage a previously packaged Android CHS request.");

        if (basisChs == null)
            throw new IllegalArgumentException("'basis' may not be 'null'.");

        this.mRequestAndroid = basisAndroid;
        // The new wrapper copies the tag and characteristics from basisChs. Later changes to
        // basisChs are not seen by this wrapper.
        this.mTag = basisChs.getTag();
        this.mChars = basisChs.getCharacteristics();

        chsrequests.put(basisAndroid, this);
    }

    /**
     * Returns the CHS request for the given Android {@link CaptureRequest} object.
     *
     * @return The CHS request for the given Android {@link CaptureRequest} object.
     * @see #CaptureRequestImplAndroid(CaptureRequest, CaptureRequestImplAbstr)
     */
    public static CaptureRequestImplAbstr fromAndroid(final CaptureRequest request) {
        final Object tag = request.getTag();
        // The tag is checked first because Builder-built requests are never entered in the map.
        // The method returns null when neither the tag nor the map yields a wrapper.
        if (tag instanceof CaptureRequestImplAndroid)
            return (CaptureRequestImplAbstr) tag;
        else
            return chsrequests.get(request);
    }

    private void setRequest(CaptureRequest request) {
        // Both constructors set the provider to ANDROID, so this check passes for every instance
        // of this class. Builder.build is the only caller shown.
        if (this.getProvider() != ImplementationProvider.ANDROID)
            throw new ImplementationException("Provider/request mismatch.");
        this.mRequestAndroid = request;
    }

    /**
     * Zoom and offset have no Android keys of their own, so they count as present exactly when the
     * crop region is present. A key that has no Android counterpart reports false instead of
     * throwing.
     */
    @Override
    public <T, TA, TI> boolean containsKey(final Key<T, TA, TI> key) {
        if (key == null)
            throw new IllegalArgumentException("'key' may not be 'null'.");

        //noinspection SuspiciousMethodCalls
        if (key == com.tellatec.smartglass.support.camera2.CaptureRequest.SCALER_OFFSET
                || key == com.tellatec.smartglass.support.camera2.CaptureRequest.SCALER_ZOOM)
            return this.containsKey(com.tellatec.smartglass.support.camera2.CaptureRequest.SCALER_CROP_REGION);
        else
            return key.toAndroidKey() != null && this.mRequestAndroid.get(key.toAndroidKey()) != null;
    }

    @Override
    public <T, TA, TI> T get(final Key<T, TA, TI> key) {
        if (key == null)
            throw new IllegalArgumentException("'key' may not be 'null'.");

        //noinspection SuspiciousMethodCalls
        if (key == com.tellatec.smartglass.support.camera2.CaptureRequest.SCALER_ZOOM
                || key == com.tellatec.smartglass.support.camera2.CaptureRequest.SCALER_OFFSET)
            throw new IllegalArgumentException("Invalid key");
        else if (key.toAndroidKey() == null)
            throw new IllegalArgumentException("Lookup key not supported by Android camera: " + key.getName());

        // Android returns null for a key that is not set, and that null is passed on to the
        // converter unchanged.
        return key.getConverter().convertIAndroidToE(this.mRequestAndroid.get(key.toAndroidKey()), this.mChars, null, null);
    }

    /**
     * Each Android key is matched to a library key by its Android name. Names with no match, and
     * library keys marked unlisted, are skipped. For example, two Android keys of which only one
     * is known give a one-element list.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Key<?, ?, ?>> getKeys() {
        final List<Key<?, ?, ?>> result = new ArrayList<>();
        final List<CaptureRequest.Key<?>> keysAndroid = this.mRequestAndroid.getKeys();

        for (final CaptureRequest.Key<?> key : keysAndroid) {
            @SuppressWarnings("rawtypes")
            final Key resultKey = com.tellatec.smartglass.support.camera2.CaptureRequest.getKeyByAndroidName(key.getName());
            if (resultKey == null) {
                final String message = "Unknown Android CaptureRequest key: " + key.getName();
                continue;
            }

            if (resultKey.isUnlisted())
                continue;

            result.add(resultKey);
        }

        return Collections.unmodifiableList(result);
    }

    public CaptureRequest getRequest() {
        return this.mRequestAndroid;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public boolean isReprocess() {
        // The check catches a wrapper that has no Android request attached. Otherwise the answer
        // comes directly from the Android request.
        if (this.mRequestAndroid == null) {
            throw new ImplementationException("Android CaptureRequest is 'null', yet provider is set to 'ANDROID'.");
        }
        return this.mRequestAndroid.isReprocess();
    }

    /**
     * Builder to build a CHS request.
     */
    public static final class Builder extends com.tellatec.smartglass.support.camera2.CaptureRequest.Builder {

        private final CaptureRequest.Builder mBuilderAndroid;
        private final CameraCharacteristics mChars;

        /**
         * The tag stays null until setTag is called. It is applied only when build runs.
         */
        private Object mTag = null;

        /**
         * Constructs a new CHS request builder.
         *
         * @param builder The Android camera request builder.
         */
        public Builder(final CaptureRequest.Builder builder, final CameraCharacteristics chars) {
            if (builder == null)
                throw new IllegalArgumentException("'builder' may not be 'null'.");

            this.mBuilderAndroid = builder;
            // The chars argument is not checked. It is passed to every converter call and, in
            // build, to the built wrapper.
            this.mChars = chars;
        }

        @Override
        public void addTarget(final Surface surface) {
            this.mBuilderAndroid.addTarget(surface);
        }

        /**
         * Builds a new CHS request from the current state of this Builder.
         *
         * @return The newly built CHS request.
         */
        @Override
        public com.tellatec.smartglass.support.camera2.CaptureRequest build() {
            // Each call to build makes a new wrapper. Setting the wrapper as the Android tag
            // before calling build is what lets fromAndroid recover it from the built request
            // without using the map.
            final CaptureRequestImplAndroid result = new CaptureRequestImplAndroid();

            this.mBuilderAndroid.setTag(result);
            result.setRequest(this.mBuilderAndroid.build());

            // The caller's tag is stored on the wrapper itself. The Android request's own tag
            // stays set to the wrapper.
            result.setTag(this.mTag);
            result.setCharacteristics(this.mChars);

            return result;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T, TA, TI> T get(final Key<T, TA, TI> key) {
            // These are the same key rules as the wrapper's get, but the value is read from the
            // builder's current state.
            if (key == null)
                throw new IllegalArgumentException("'key' may not be 'null'.");

            //noinspection SuspiciousMethodCalls
            if (key == com.tellatec.smartglass.support.camera2.CaptureRequest.SCALER_ZOOM
                    || key == com.tellatec.smartglass.support.camera2.CaptureRequest.SCALER_OFFSET)
                throw new IllegalArgumentException("Invalid key");
            else if (key.toAndroidKey() == null)
                throw new IllegalArgumentException("Key " + key.getName() + " not supported by this device");

            return key.getConverter().convertIAndroidToE(this.mBuilderAndroid.get(key.toAndroidKey()), this.mChars, null, null);
        }

        @Override
        public void removeTarget(final Surface surface) {
            this.mBuilderAndroid.removeTarget(surface);
        }

        @Override
        public <T, TA, TI> void set(final Key<T, TA, TI> key, final T value) {
            if (key == null)
                throw new IllegalArgumentException("'key' may not be 'null'.");

            //noinspection SuspiciousMethodCalls
            if (key == com.tellatec.smartglass.support.camera2.CaptureRequest.SCALER_ZOOM
                    || key == com.tellatec.smartglass.support.camera2.CaptureRequest.SCALER_OFFSET)
                throw new IllegalArgumentException("Invalid key");
            else if (key.toAndroidKey() == null)
                throw new IllegalArgumentException("Key " + key.getName() + " not supported by this device");

            // The value is converted to its Android form using the characteristics and then
            // written to the Android builder. Zoom and offset were already refused above.
            this.mBuilderAndroid.set(key.toAndroidKey(), key.getConverter().convertEtoIAndroid(value, this.mChars, null, null));
        }

        @Override
        public void setTag(final Object tag) {
            this.mTag = tag;
        }
    }
}
