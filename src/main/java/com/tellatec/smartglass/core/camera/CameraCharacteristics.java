package com.tellatec.smartglass.core.camera;

import android.graphics.Point;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * A set of static characteristics of a camera device
 */
public abstract class CameraCharacteristics {
    /**
     * A possible camera device type
     *
     * @see #TYPES
     */
    public static final int TYPE_WIDE_ANGLE = 0;

    /**
     * A possible camera device type
     *
     * @see #TYPES
     */
    public static final int TYPE_ZOOM = 1;

    /**
     * The set of formats, sizes, and minimum frame durations that are available for capture
     *
     * @see com.tellatec.smartglass.core.camera.CaptureRequest#FORMAT
     */
    @NonNull
    public static final Key<StreamConfigurationMap> SCALER_STREAM_CONFIGURATION_MAP =
        new Key<>("com.tellatec.smartglass.scaler.configurationMap", StreamConfigurationMap.class);

    /**
     * The types of the camera device. See the {@code TYPE_} constants of {@link CameraCharacteristics} for details.
     */
    @NonNull
    public static final Key<int[]> TYPES = new Key<>("com.tellatec.smartglass.types", int[].class);

    /**
     * The maximum available digital zoom factor for the camera device
     */
    @NonNull
    public static final Key<Float> SCALER_MAX_ZOOM = new Key<>("com.tellatec.smartglass.scaler.maxZoom", float.class);

    /**
     * The maximum offset values for {@link com.tellatec.smartglass.core.camera.CaptureRequest#SCALER_OFFSET}
     */
    @NonNull
    public static final Key<Point> SCALER_MAX_OFFSET =
        new Key<>("com.tellatec.smartglass.scaler.maxOffset", Point.class);

    /**
     * The maximum frame duration of the camera device
     */
    @NonNull
    public static final Key<Long> SENSOR_MAX_FRAME_DURATION =
        new Key<>("com.tellatec.smartglass.sensor.maxFrameDuration", long.class);

    /**
     * The list of modes available for {@link com.tellatec.smartglass.core.camera.CaptureRequest#CONTROL_AWB_MODE}
     */
    @NonNull
    public static final Key<int[]> CONTROL_AWB_AVAILABLE_MODES =
        new Key<>("com.tellatec.smartglass.control.awbModes", int[].class);

    /**
     * The list of modes available for {@link com.tellatec.smartglass.core.camera.CaptureRequest#CONTROL_AE_MODE}
     */
    @NonNull
    public static final Key<int[]> CONTROL_AE_AVAILABLE_MODES =
        new Key<>("com.tellatec.smartglass.control.aeModes", int[].class);

    /**
     * The minimum possible sensor exposure time
     */
    @NonNull
    public static final Key<Long> SENSOR_MIN_EXPOSURE_TIME =
        new Key<>("com.tellatec.smartglass.sensor.minExposureTime", long.class);

    /**
     * The maximum possible sensor exposure time
     */
    @NonNull
    public static final Key<Long> SENSOR_MAX_EXPOSURE_TIME =
        new Key<>("com.tellatec.smartglass.sensor.maxExposureTime", long.class);

    /**
     * The maximum gain value available for the sensor output signal
     */
    @NonNull
    public static final Key<Float> SENSOR_MAX_GAIN = new Key<>("com.tellatec.smartglass.sensor.maxGain", float.class);

    /**
     * The list of modes available for {@link com.tellatec.smartglass.core.camera.CaptureRequest#CONTROL_AF_MODE}
     */
    @NonNull
    public static final Key<int[]> CONTROL_AF_AVAILABLE_MODES =
        new Key<>("com.tellatec.smartglass.control.afModes", int[].class);

    /**
     * The shortest focusing distance
     */
    @NonNull
    public static final Key<Float> LENS_SHORTEST_FOCUS_DISTANCE =
        new Key<>("com.tellatec.smartglass.lens.shortestFocusDistance", float.class);

    /**
     * The list of available flash modes
     */
    @Deprecated
    @NonNull
    private static final Key<int[]> FLASH_AVAILABLE_MODES = new Key<>("com.tellatec.smartglass.flash.modes", int[].class);

    /**
     * The list of available laser modes
     */
    @Deprecated
    @NonNull
    private static final Key<int[]> LASER_AVAILABLE_MODES =
        new Key<>("com.tellatec.smartglass.laser.modes", int[].class);

    /**
     * The maximum number of barcodes that can be decoded during postprocessing
     */
    @NonNull
    public static final Key<Integer> POSTPROCESS_MAXIMUM_BARCODE_COUNT =
        new Key<>("com.tellatec.smartglass.postprocess.barcodeMaxCount", Integer.class);

    /**
     * The list of barcode formats which can be detected by the camera device during postprocessing
     */
    @NonNull
    public static final Key<String[]> POSTPROCESS_AVAILABLE_BARCODE_FORMATS =
        new Key<>("com.tellatec.smartglass.postprocess.barcodeFormats", String[].class);

    /**
     * Query a characteristic of the camera device
     *
     * @param key The key to query for capabilities
     * @param <T>   The type of the key
     * @return the characteristic value associated with key, or {@code null} if not present.
     */
    @CheckResult
    public abstract @Nullable <T> T get(@NonNull final Key<T> key);

    /**
     * Query a characteristic of the camera device
     *
     * @param key          The key to query for capabilities
     * @param defaultValue The default value to return if key was not present
     * @param <T>          The type of the key
     * @return the characteristic value associated with key, or {@code defaultValue} if not present.
     */
    @CheckResult
    @NonNull
    public <T> T get(@NonNull final Key<T> key, @NonNull final T defaultValue) {
        // A null from get(key) counts as absent, so the default is returned both when the key is
        // missing and when it maps to no value; containsKey tells these apart. The default is
        // returned as given and is not checked against key.getType().
        T value = get(key);
        if (value == null) value = defaultValue;
        return value;
    }

    /**
     * Whether this characteristics instance contains the given key
     *
     * @see #get(Key, Object)
     */
    @CheckResult
    public abstract boolean containsKey(@NonNull final Key<?> key);

    /**
     * Return a list containing all keys supported by this characteristics instance
     *
     * @return a list of valid keys
     * @see #get(Key, Object)
     */
    @CheckResult
    @NonNull
    public abstract List<Key<?>> getKeys();

    /**
     * Return a list containing all keys that are available for {@link CaptureRequest#get(CaptureRequest.Key)}.
     *
     * @return {@link List} of valid capture request keys.
     * @see #getKeys()
     */
    @CheckResult
    @NonNull
    public abstract List<CaptureRequest.Key<?>> getAvailableCaptureRequestKeys();

    /**
     * Return a list containing all keys that are available for {@link CaptureResult#get(CaptureResult.Key)}.
     *
     * @return {@link List} of valid capture result keys.
     * @see #getKeys()
     */
    @CheckResult
    @NonNull
    public abstract List<CaptureResult.Key<?>> getAvailableCaptureResultKeys();

    /**
     * A set of formats and sizes and corresponding frame durations for camera streams
     */
    public abstract static class StreamConfigurationMap {
        /**
         * The set of possible frame formats that the camera device can deliver, for use with {@link
         * com.tellatec.smartglass.core.camera.CaptureRequest#FORMAT}.
         *
         * @return an array of supported formats
         */
        @CheckResult
        @NonNull
        public abstract int[] getFormats();

        /**
         * Whether the given frame format is supported, that is, whether it is available for
         * {@link com.tellatec.smartglass.core.camera.CaptureRequest#FORMAT}.
         *
         * @param format the frame format
         * @return whether this format is supported
         */
        @CheckResult
        public abstract boolean hasFormat(final int format);

        /**
         * Get the supported frame sizes.
         *
         * @return the supported frame sizes.
         */
        @CheckResult
        @NonNull
        public abstract Point[] getSizes();

        /**
         * Get the supported frame sizes for a specific frame format.
         *
         * @param format the desired frame format (see {@link com.tellatec.smartglass.core.camera.CaptureRequest#FORMAT FORMAT})
         * @return the supported frame sizes
         */
        @CheckResult
        @NonNull
        public abstract Point[] getSizes(final int format);

        /**
         * Get the minimum frame duration for the given format and size.
         *
         * @param format The desired frame format
         * @param sizes  The desired frame size
         * @return the minimum frame duration
         */
        @CheckResult
        public abstract long getMinFrameDuration(final int format, @NonNull final Point sizes);

        /**
         * Get the minimum frame duration for the given size.
         *
         * @param background The desired frame size
         * @return the minimum frame duration
         */
        @CheckResult
        public abstract long getMinFrameDuration(@NonNull final Point background);
    }

    /**
     * The key entry for querying the capabilities
     */
    public static final class Key<T> {
        /**
         * Both fields are final and set once in the constructor, so a key's hashCode and equals
         * never change while it is used as a map or set element.
         */
        @NonNull
        private final String mName;

        @NonNull
        private final Class<T> mType;

        /**
         * Private, and Key is nested in CameraCharacteristics, so keys can only be created inside
         * this class; the static constants above are the whole set of characteristic keys.
         */
        private Key(@NonNull final String name, @NonNull final Class<T> type) {
            mName = name;
            mType = type;
        }

        /**
         * Return the name of this capability key.
         *
         * @return A unique key for the capability
         */
        @NonNull
        public String getName() {
            // The name is the key's identity, since equals and hashCode use it alone. The names in
            // this class are all distinct, e.g. com.tellatec.smartglass.types.
            return mName;
        }

        /**
         * The runtime class of the capability key.
         *
         * @return runtime class of the key.
         */
        @NonNull
        public Class<T> getType() {
            // For keys built with float.class or long.class, such as SCALER_MAX_ZOOM, this is the
            // primitive class even though values come back boxed. Class.isInstance is false for
            // any object there, so it cannot check a value. POSTPROCESS_MAXIMUM_BARCODE_COUNT uses
            // Integer.class instead.
            return mType;
        }

        /**
         * Matches equals: both depend on the name only.
         */
        @Override
        public int hashCode() {
            return mName.hashCode();
        }

        /**
         * Only the name is compared, not the type. Here instanceof Key means this nested class, so
         * a CaptureRequest.Key is never equal, even with the same name:
         * CaptureRequest.POSTPROCESS_BARCODE_FORMATS and POSTPROCESS_AVAILABLE_BARCODE_FORMATS
         * both use com.tellatec.smartglass.postprocess.barcodeFormats. A null argument fails the
         * instanceof test and gives false.
         */
        @Override
        public boolean equals(final Object obj) {
            if (!(obj instanceof Key)) return false;
            return mName.equals(((Key<?>) obj).getName());
        }

        /**
         * Example output: CameraCharacteristics.Key(com.tellatec.smartglass.types). The prefix
         * separates it from CaptureRequest.Key output, which can show the same name.
         */
        @Override
        public String toString() {
            return "CameraCharacteristics.Key(" + getName() + ")";
        }
    }
}
