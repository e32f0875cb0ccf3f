package com.tellatec.smartglass.support.camera2.internal.impl;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.CameraCharacteristics;
import com.tellatec.smartglass.support.camera2.CaptureRequest;
import com.tellatec.smartglass.support.camera2.internal.ImplementationException;
import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;
import com.tellatec.smartglass.support.camera2.internal.KeyConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps the Tellatec camera implementation of {@link CaptureRequest}.
 *
 * @see com.tellatec.smartglass.support.camera2.CaptureRequest
 */
@RequiresApi(api = 21)
public final class CaptureRequestImplTellatec extends CaptureRequestImplAbstr {

    /**
     * The wrapped Tellatec request.
     */
    private com.tellatec.smartglass.core.camera.CaptureRequest mRequestTellatec;


    /**
     * Default values for Tellatec {@link CaptureRequest CaptureRequests}, used when a key is set to {@code null}.
     */
    private static final Map<Key<?, ?, ?>, Object> TELLATEC_DEFAULTS = new HashMap<>();

    static {
        // Used when set is given null, so the key goes back to a fixed value. For the crop region,
        // null becomes zoom 1.0 with offset (0,0).
        TELLATEC_DEFAULTS.put(CaptureRequest.CONTROL_AE_MODE, 0);
        TELLATEC_DEFAULTS.put(CaptureRequest.CONTROL_AF_MODE, 0);
        TELLATEC_DEFAULTS.put(CaptureRequest.CONTROL_AF_TRIGGER, 0);
        TELLATEC_DEFAULTS.put(CaptureRequest.LENS_FOCUS_DISTANCE, 0.0f);
        TELLATEC_DEFAULTS.put(CaptureRequest.SENSOR_SENSITIVITY, 1.0f);
        TELLATEC_DEFAULTS.put(CaptureRequest.FORMAT, ImageFormat.JPEG);
        TELLATEC_DEFAULTS.put(CaptureRequest.SCALER_ZOOM, 1.0f);
        TELLATEC_DEFAULTS.put(CaptureRequest.SCALER_OFFSET, new Point(0, 0));
    }

    /**
     * Constructs an empty CHS request; the Tellatec request is attached later by the {@link Builder}.
     */
    private CaptureRequestImplTellatec() {
        super(ImplementationProvider.TELLATEC);
    }


    private <T, TA, TI> boolean containsKeyImpl(final Key<T, TA, TI> key) {
        // The crop region has no Tellatec key of its own; it counts as present when either zoom or
        // offset is set. Any other key without an Tellatec counterpart throws instead of reporting
        // false.
        if (key == CaptureRequest.SCALER_CROP_REGION) {
            return containsKeyImpl(CaptureRequest.SCALER_ZOOM) ||
                    this.containsKeyImpl(CaptureRequest.SCALER_OFFSET);

        } else if (key.toTellatecKey() != null) {
            return mRequestTellatec.containsKey(key.toTellatecKey());
        } else {
            throw new IllegalArgumentException("Lookup key not supported by Tellatec camera: " + key.getName());
        }
    }


    /**
     * Returns the CHS request for the given Tellatec {@link CaptureRequest} object.
     *
     * @param request the platform {@link CaptureRequest}
     * @return the corresponding CaptureRequestImplTellatec or null
     */
    public static CaptureRequestImplAbstr fromTellatec(@NonNull final com.tellatec.smartglass.core.camera.CaptureRequest request) {
        // Only requests built by Builder carry their wrapper as the tag; for any other request an
        // error is logged and null is returned.
        final Object tag = request.getTag();
        if (tag instanceof CaptureRequestImplTellatec) {
            return (CaptureRequestImplAbstr) tag;
        } else {
            Log.e("TellatecCompatibility", "Not a Tellatec CaptureRequest implementation: " + request);
            return null;
        }
    }


    @SuppressWarnings("unchecked")
    private <T, TA, TI> T getImpl(final Key<T, TA, TI> key) {
        KeyConverter converter;
        Object value;

        // The crop region is assembled from the zoom and offset values, each read through its own
        // Tellatec key, and then converted to the public type. This wrapper is passed to the
        // converter, whereas the Builder passes null.
        if (key == CaptureRequest.SCALER_CROP_REGION) {
            value = new Pair<>(
                    getImpl(CaptureRequest.SCALER_ZOOM),
                    getImpl(CaptureRequest.SCALER_OFFSET));
            converter = key.getConverter();

        } else if (key.toTellatecKey() != null) {
            converter = key.getConverter();
            value = mRequestTellatec.get(key.toTellatecKey());

        } else {
            throw new IllegalArgumentException("Lookup key not supported by Tellatec camera: " + key.getName());
        }
        return (T) converter.convertITellatecToE(value, this.mChars, this, null);
    }


    private void setRequest(@NonNull com.tellatec.smartglass.core.camera.CaptureRequest request) {
        this.mRequestTellatec = request;
    }

    @Override
    @SuppressWarnings("SuspiciousMethodCalls")
    public <T, TA, TI> boolean containsKey(final Key<T, TA, TI> key) {
        if (key == null)
            throw new IllegalArgumentException("Lookup key may not be 'null'.");

        // Zoom and offset are internal halves of the crop region and cannot be queried directly,
        // unlike on Android, where they map to the crop region.
        if (key == CaptureRequest.SCALER_ZOOM || key == CaptureRequest.SCALER_OFFSET)
            throw new IllegalArgumentException("Invalid key");

        return containsKeyImpl(key);
    }

    @Override
    @SuppressWarnings("SuspiciousMethodCalls")
    public <T, TA, TI> T get(final Key<T, TA, TI> key) {
        if (key == null)
            throw new IllegalArgumentException("Lookup key may not be 'null'.");

        if (key == CaptureRequest.SCALER_ZOOM || key == CaptureRequest.SCALER_OFFSET)
            throw new IllegalArgumentException("Invalid key");

        return getImpl(key);
    }

    @Override
    public List<Key<?, ?, ?>> getKeys() {
        final List<Key<?, ?, ?>> result = new ArrayList<>();
        final List<com.tellatec.smartglass.core.camera.CaptureRequest.Key<?>> keysTellatec = mRequestTellatec.getKeys();

        // Zoom and offset collapse into a single SCALER_CROP_REGION entry, added once at the end.
        // For example, Tellatec keys {AE mode, zoom, offset} give [CONTROL_AE_MODE,
        // SCALER_CROP_REGION].
        boolean crop = false;

        for (final com.tellatec.smartglass.core.camera.CaptureRequest.Key<?> key : keysTellatec) {
            @SuppressWarnings("rawtypes")
            final Key resultKey = CaptureRequest.getKeyByTellatecName(key.getName());
            if (resultKey == null) {
                final String message = "Unknown Tellatec CaptureRequest key: " + key.getName();
                continue;
            }
            if (resultKey == CaptureRequest.SCALER_ZOOM || resultKey == CaptureRequest.SCALER_OFFSET) {
                crop = true;
            } else if (!resultKey.isUnlisted()) {
                result.add(resultKey);
            }
        }

        if (crop) {
            result.add(CaptureRequest.SCALER_CROP_REGION);
        }

        return Collections.unmodifiableList(result);
    }

    public com.tellatec.smartglass.core.camera.CaptureRequest getRequest() {
        return mRequestTellatec;
    }

    @Override
    public boolean isReprocess() {
        if (mRequestTellatec == null) {
            throw new ImplementationException("Tellatec CaptureRequest is 'null', yet provider is set to 'TELLATEC'.");
        }
        // Tellatec requests are never reprocess requests; the null check only catches a wrapper
        // that has no request attached.
        return false;
    }


    /**
     * Builder to build a Tellatec request.
     */
    public static final class Builder extends CaptureRequest.Builder {

        private final com.tellatec.smartglass.core.camera.CaptureRequest.Builder mBuilderTellatec;
        private final CameraCharacteristics mChars;

        private Object mTag = null;

        /**
         * Constructs a new CHS request builder.
         *
         * @param builder The Tellatec camera request builder.
         */
        public Builder(final com.tellatec.smartglass.core.camera.CaptureRequest.Builder builder, CameraCharacteristics chars) {
            if (builder == null)
                throw new IllegalArgumentException("'builder' may not be 'null'.");

            this.mBuilderTellatec = builder;
            this.mChars = chars;
        }

        @Override
        public void addTarget(final Surface surface) {
            this.mBuilderTellatec.addTarget(surface);
        }

        /**
         * Builds a new CHS request from the current state of this Builder.
         *
         * @return The newly built CHS request.
         */
        @Override
        public CaptureRequest build() {
            final CaptureRequestImplTellatec result = new CaptureRequestImplTellatec();
            // The tag has to be set before build, so the built Tellatec request carries its
            // wrapper for fromTellatec.
            mBuilderTellatec.setTag(result);
            result.setRequest(this.mBuilderTellatec.build());
            result.setTag(this.mTag);
            result.setCharacteristics(this.mChars);
            return result;
        }

        @SuppressWarnings({"SuspiciousMethodCalls", "unchecked"})
        private <T, TA, TI> T getImpl(final Key<T, TA, TI> key) {
            KeyConverter converter;
            Object value;

            if (key == CaptureRequest.SCALER_CROP_REGION) {
                value = new Pair<>(
                        getImpl(CaptureRequest.SCALER_ZOOM),
                        getImpl(CaptureRequest.SCALER_OFFSET));
                converter = key.getConverter();

            } else {
                converter = key.getConverter();
                value = mBuilderTellatec.get(key.toTellatecKey());
            }
            return (T) converter.convertITellatecToE(value, this.mChars, null, null);
        }

        @Override
        public <T, TA, TI> T get(final Key<T, TA, TI> key) {
            if (key == null)
                throw new IllegalArgumentException("'key' may not be 'null'.");

            //noinspection SuspiciousMethodCalls
            if (key == CaptureRequest.SCALER_ZOOM || key == CaptureRequest.SCALER_OFFSET)
                throw new IllegalArgumentException("Invalid key");

            return getImpl(key);
        }

        @Override
        public void removeTarget(final Surface surface) {
            this.mBuilderTellatec.removeTarget(surface);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T, TA, TI> void set(final Key<T, TA, TI> key, final T value) {
            if (key == null)
                throw new IllegalArgumentException("'key' may not be 'null'.");


            // A Rect is converted to a (zoom, offset) pair, and null restores both defaults. Both
            // Tellatec keys are written on every call, so they always describe the same crop
            // region.
            if (key == CaptureRequest.SCALER_CROP_REGION) {
                // The crop region is stored as a zoom factor and an offset on the Tellatec side
                Pair<Float, Point> value2 = (value == null) ?
                        new Pair<>((Float) TELLATEC_DEFAULTS.get(CaptureRequest.SCALER_ZOOM),
                                (Point) TELLATEC_DEFAULTS.get(CaptureRequest.SCALER_OFFSET)) :
                        (Pair<Float, Point>) CaptureRequest.SCALER_CROP_REGION.getConverter().convertEtoITellatec(
                                (Rect) value, this.mChars, null, null);
                // These writes go straight to the Tellatec builder, bypassing the rule in set that
                // rejects zoom and offset keys.
                mBuilderTellatec.set(CaptureRequest.SCALER_ZOOM.toTellatecKey(), value2.first);
                mBuilderTellatec.set(CaptureRequest.SCALER_OFFSET.toTellatecKey(), value2.second);

            } else {
                if (key.toTellatecKey() == null)
                    throw new IllegalArgumentException("Unsupported CaptureRequest key: " + key.getName());

                // Null is replaced by a default and set is called again, so the default goes
                // through the same conversion. Exposure time falls back to the sensor minimum and
                // frame duration to the maximum frame duration; both require non-null
                // characteristics. A null zoom or offset still ends in the "Invalid key" rejection
                // on the second pass.
                if (value == null) {
                    Object defaultValue;
                    if (key == CaptureRequest.SENSOR_EXPOSURE_TIME) {
                        defaultValue = mChars.get(CameraCharacteristics.SENSOR_MIN_EXPOSURE_TIME);
                    } else if (key == CaptureRequest.SENSOR_FRAME_DURATION) {
                        defaultValue = mChars.get(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION);
                    } else {
                        defaultValue = TELLATEC_DEFAULTS.get(key);
                    }
                    if (defaultValue == null)
                        throw new IllegalArgumentException("No default value for CaptureRequest key: " + key.getName());
                    set(key, (T) defaultValue);

                } else {
                    //noinspection SuspiciousMethodCalls
                    if (key == CaptureRequest.SCALER_ZOOM || key == CaptureRequest.SCALER_OFFSET) {
                        throw new IllegalArgumentException("Invalid key");
                    }
                    mBuilderTellatec.set(key.toTellatecKey(), key.getConverter().convertEtoITellatec(value, this.mChars, null, null));
                    final String message = "Setting " + key.toTellatecKey() + " to " +
                            key.getConverter().convertEtoITellatec(value, this.mChars, null, null);
                }
            }
        }

        @Override
        public void setTag(final Object tag) {
            this.mTag = tag;
        }
    }
}
