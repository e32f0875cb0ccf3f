package com.tellatec.smartglass.core.camera;

import android.graphics.Point;
import android.view.Surface;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * An individual capture request.
 * <p>
 * Contains the settings and output targets for a capture in a {@link CaptureSession}.
 */
public abstract class CaptureRequest {
    /**
     * The tag associated with this request
     *
     * @see Builder#setTag(Object)
     */
    @CheckResult
    public abstract @Nullable Object getTag();

    /**
     * A builder for capture requests
     */
    public abstract static class Builder {
        /**
         * Set the current value for the key in this capture request
         *
         * @param key   The request key
         * @param value The new value for the key
         * @param <T>   The type of the value
         */
        public abstract <T> void set(@NonNull Key<T> key, @Nullable T value);

        /**
         * Add an output Surface to use for this capture
         *
         * @param surface a non-null Surface to use as an output for this capture
         */
        public abstract void addTarget(@NonNull final Surface surface);

        /**
         * Remove an output Surface from use for this capture
         *
         * @param surface a non-null Surface to remove as an output for this particular capture
         */
        public abstract void removeTarget(@NonNull final Surface surface);

        /**
         * Associate an Object with this CaptureRequest.
         *
         * @param tag an arbitrary object to set as the tag
         */
        public abstract void setTag(@Nullable final Object tag);

        /**
         * Get the current value in this capture request for this key, or null if this key
         * hasn't been set.
         *
         * @param key The request key
         * @param <T> The type of the value
         * @return the current value in this capture request for this key, or null if this key hasn't been set
         */
        @CheckResult
        public abstract @Nullable <T> T get(@NonNull final Key<T> key);

        /**
         * Build the capture request
         *
         * @return the new capture request
         */
        @CheckResult
        @NonNull
        public abstract CaptureRequest build();
    }


    //region General


    /**
     * The intent of the capture
     */
    @NonNull
    public static final Key<Integer> CONTROL_CAPTURE_INTENT =
        new Key<>("com.tellatec.smartglass.control.captureIntent", int.class);

    /**
     * No specific defined intent
     *
     * @see #CONTROL_CAPTURE_INTENT
     */
    public static final int CONTROL_CAPTURE_INTENT_CUSTOM = 0;

    /**
     * A preview request
     *
     * @see #CONTROL_CAPTURE_INTENT
     */
    public static final int CONTROL_CAPTURE_INTENT_PREVIEW = 1;

    /**
     * A video recording request
     *
     * @see #CONTROL_CAPTURE_INTENT
     */
    public static final int CONTROL_CAPTURE_INTENT_VIDEO_RECORD = 3;

    /**
     * A still image capture request
     *
     * @see #CONTROL_CAPTURE_INTENT
     */
    public static final int CONTROL_CAPTURE_INTENT_STILL_CAPTURE = 2;

    /**
     * A video snapshot request
     *
     * @see #CONTROL_CAPTURE_INTENT
     */
    @Deprecated
    private static final int CONTROL_CAPTURE_INTENT_VIDEO_SNAPSHOT = 4;

    /**
     * Output image format.
     *
     * @see com.tellatec.smartglass.core.camera.CameraCharacteristics#SCALER_STREAM_CONFIGURATION_MAP
     */
    public static final Key<Integer> FORMAT = new Key<>("com.tellatec.smartglass.format", int.class);

    /**
     * YUY2 format.
     *
     * @see #FORMAT
     */
    public static final int FORMAT_YUY2 = 1;

    /**
     * Y8 format.
     *
     * @see #FORMAT
     * @see CameraCharacteristics#SCALER_STREAM_CONFIGURATION_MAP
     */
    public static final int FORMAT_Y8 = 2;

    /**
     * JPEG format.
     *
     * @see #FORMAT
     */
    public static final int FORMAT_JPEG = 0;

    /**
     * Private, so callers see only FORMAT_JPEG (0), FORMAT_YUY2 (1) and FORMAT_Y8 (2). The values
     * 3 to 6 stay with these four constants, and a new public format set to one of them would
     * share its value. Supported formats are listed by StreamConfigurationMap.getFormats().
     */
    @Deprecated
    private static final int FORMAT_BY8 = 3;

    @Deprecated
    private static final int FORMAT_R8 = 4;

    @Deprecated
    private static final int FORMAT_BY10 = 5;

    @Deprecated
    private static final int FORMAT_R10 = 6;


    //endregion


    //region Control


    //region Control#AWB


    /**
     * The white balance algorithm
     */
    public static final Key<Integer> CONTROL_AWB_MODE =
        new Key<>("com.tellatec.smartglass.control.awbMode", int.class);

    /**
     * The AWB mode is OFF.
     *
     * @see #CONTROL_AWB_MODE
     */
    public static final int CONTROL_AWB_MODE_OFF = 0;

    /**
     * The camera device's auto-whitebalance routine is active
     *
     * @see #CONTROL_AWB_MODE
     */
    public static final int CONTROL_AWB_MODE_AUTO = 1;

    /**
     * The blue colour correction gain
     */
    public static final Key<Float> COLOR_CORRECTION_GAIN_BLUE =
        new Key<>("com.tellatec.smartglass.color.correctionGainBlue", float.class);

    /**
     * The red colour correction gain
     */
    public static final Key<Float> COLOR_CORRECTION_GAIN_RED =
        new Key<>("com.tellatec.smartglass.color.correctionGainRed", float.class);


    //endregion


    //region Control#AE


    /**
     * The desired mode for the camera device's auto-exposure routine
     */
    public static final Key<Integer> CONTROL_AE_MODE = new Key<>("com.tellatec.smartglass.control.aeMode", int.class);

    /**
     * The AE mode is OFF.
     *
     * @see #CONTROL_AE_MODE
     */
    public static final int CONTROL_AE_MODE_OFF = 0;

    /**
     * The camera device's auto exposure routine is active
     *
     * @see #CONTROL_AE_MODE
     */
    public static final int CONTROL_AE_MODE_ON = 1;

    /**
     * Duration each pixel is exposed to light
     */
    public static final Key<Long> SENSOR_EXPOSURE_TIME =
        new Key<>("com.tellatec.smartglass.sensor.exposureTime", long.class);

    /**
     * The amount of gain applied to sensor data
     */
    public static final Key<Float> SENSOR_GAIN = new Key<>("com.tellatec.smartglass.sensor.gain", float.class);


    //endregion


    //region Control#AF


    /**
     * The desired mode for the camera device's auto-focus routine
     */
    public static final Key<Integer> CONTROL_AF_MODE = new Key<>("com.tellatec.smartglass.control.afMode", int.class);

    /**
     * The autofocus routine does not control the lens
     *
     * @see #CONTROL_AF_MODE
     */
    public static final int CONTROL_AF_MODE_OFF = 0;

    /**
     * Basic automatic focus mode
     *
     * @see #CONTROL_AF_TRIGGER
     * @see #CONTROL_AF_MODE
     */
    public static final int CONTROL_AF_MODE_AUTO = 1;

    /**
     * Close-up focusing mode
     *
     * @see #CONTROL_AF_MODE
     */
    @Deprecated
    private static final int CONTROL_AF_MODE_MACRO = 2;

    /**
     * Laser-assisted auto-focus mode
     *
     * @see #CONTROL_AF_MODE
     */
    public static final int CONTROL_AF_MODE_LASER_ASSISTED = 0x10000000;

    /**
     * Continuous auto-focus mode for video
     *
     * @see #CONTROL_AF_MODE
     */
    @Deprecated
    private static final int CONTROL_AF_MODE_CONTINUOUS_VIDEO = 3;

    /**
     * Continuous auto-focus mode for pictures
     *
     * @see #CONTROL_AF_MODE
     */
    public static final int CONTROL_AF_MODE_CONTINUOUS_PICTURE = 4;

    /**
     * Distance to plane of sharpest focus
     */
    public static final Key<Float> LENS_FOCUS_DISTANCE =
        new Key<>("com.tellatec.smartglass.lens.focusDistance", float.class);


    //endregion

    /**
     * Trigger an auto-focus sweep
     */
    public static final Key<Integer> CONTROL_AF_TRIGGER =
        new Key<>("com.tellatec.smartglass.control.afTrigger", int.class);

    /**
     * The trigger is idle
     *
     * @see #CONTROL_AF_TRIGGER
     */
    public static final int CONTROL_AF_TRIGGER_IDLE = 0;

    /**
     * Start an auto-focus sweep
     *
     * @see #CONTROL_AF_TRIGGER
     */
    public static final int CONTROL_AF_TRIGGER_START = 1;

    /**
     * Cancel an auto-focus sweep
     *
     * @see #CONTROL_AF_TRIGGER
     */
    public static final int CONTROL_AF_TRIGGER_CANCEL = 2;


    //endregion


    //region Flash


    /**
     * The state of the flash unit
     */
    @Deprecated
    @NonNull
    private static final Key<Integer> FLASH_MODE = new Key<>("com.tellatec.smartglass.flash.mode", int.class);

    /**
     * Do not fire the flash for this capture
     *
     * @see #FLASH_MODE
     */
    @Deprecated
    private static final int FLASH_MODE_OFF = 0;

    /**
     * Fire the flash for this capture
     *
     * @see #FLASH_MODE
     */
    @Deprecated
    private static final int FLASH_MODE_ON = 1;


    //endregion


    //region Laser


    /**
     * The state of the laser
     */
    @Deprecated
    @NonNull
    private static final Key<Integer> LASER_MODE = new Key<>("com.tellatec.smartglass.laser.mode", int.class);

    /**
     * Laser off for this capture
     *
     * @see #LASER_MODE
     */
    @Deprecated
    private static final int LASER_MODE_OFF = 0;

    /**
     * Laser on for this capture
     *
     * @see #LASER_MODE
     */
    @Deprecated
    private static final int LASER_MODE_ON = 1;


    //endregion


    //region Scaler


    /**
     * The digital zoom factor for this capture
     */
    public static final Key<Float> SCALER_ZOOM = new Key<>("com.tellatec.smartglass.scaler.zoom", float.class);

    /**
     * Private, so it cannot be passed to Builder.set or get from outside this class; the public
     * scaler keys are SCALER_ZOOM and SCALER_OFFSET.
     */
    @Deprecated
    private static final Key<Integer> SCALER_OBJECT_SIZE =
        new Key<>("com.tellatec.smartglass.scaler.objectSize", int.class);

    /**
     * The offset of the region of the sensor to read out for this capture
     *
     * @see CameraCharacteristics#SCALER_MAX_OFFSET
     */
    @NonNull
    public static final Key<Point> SCALER_OFFSET = new Key<>("com.tellatec.smartglass.scaler.offset", Point.class);


    //endregion


    //region Sensor


    /**
     * Duration from start of frame exposure to start of next frame exposure.
     */
    public static final Key<Long> SENSOR_FRAME_DURATION =
        new Key<>("com.tellatec.smartglass.sensor.frameDuration", long.class);


    //endregion


    //region Postprocess


    /**
     * Post-process mode.
     */
    public static final Key<Integer> POSTPROCESS_MODE =
        new Key<>("com.tellatec.smartglass.postprocess.mode", int.class);

    /**
     * Post-process the request immediately
     */
    public static final int POSTPROCESS_MODE_IMMEDIATE = 0;

    /**
     * Post-process the request asynchronously
     */
    public static final int POSTPROCESS_MODE_ASYNCHRONOUS = 1;

    /**
     * The desired number of barcodes to be decoded
     *
     * @see CameraCharacteristics#POSTPROCESS_MAXIMUM_BARCODE_COUNT
     */
    public static final Key<Integer> POSTPROCESS_BARCODE_COUNT =
        new Key<>("com.tellatec.smartglass.postprocess.barcodeCount", int.class);

    /**
     * The array of barcode formats to decode in a capture
     *
     * @see CameraDevice#TEMPLATE_BARCODE
     * @see CameraCharacteristics#POSTPROCESS_AVAILABLE_BARCODE_FORMATS
     */
    public static final Key<String[]> POSTPROCESS_BARCODE_FORMATS =
        new Key<>("com.tellatec.smartglass.postprocess.barcodeFormats", String[].class);

    /**
     * These strings go into the String[] of POSTPROCESS_BARCODE_FORMATS and come back from
     * Barcode.getFormat. Each value is the constant name without its POSTPROCESS_BARCODE_FORMAT_
     * prefix, e.g. "QR_CODE", so compare with equals rather than ==. Which of them a camera
     * decodes is given by CameraCharacteristics.POSTPROCESS_AVAILABLE_BARCODE_FORMATS.
     */
    public static final String POSTPROCESS_BARCODE_FORMAT_CODE_39 = "CODE_39";

    public static final String POSTPROCESS_BARCODE_FORMAT_CODE_93 = "CODE_93";

    public static final String POSTPROCESS_BARCODE_FORMAT_CODE_128 = "CODE_128";

    public static final String POSTPROCESS_BARCODE_FORMAT_CODABAR = "CODABAR";

    public static final String POSTPROCESS_BARCODE_FORMAT_DATA_MATRIX = "DATA_MATRIX";

    public static final String POSTPROCESS_BARCODE_FORMAT_EAN_13 = "EAN_13";

    public static final String POSTPROCESS_BARCODE_FORMAT_EAN_8 = "EAN_8";

    public static final String POSTPROCESS_BARCODE_FORMAT_ITF = "ITF";

    public static final String POSTPROCESS_BARCODE_FORMAT_QR_CODE = "QR_CODE";

    public static final String POSTPROCESS_BARCODE_FORMAT_UPC_A = "UPC_A";

    public static final String POSTPROCESS_BARCODE_FORMAT_UPC_E = "UPC_E";

    public static final String POSTPROCESS_BARCODE_FORMAT_PDF_417 = "PDF_417";

    public static final String POSTPROCESS_BARCODE_FORMAT_AZTEC = "AZTEC";

    public static final String POSTPROCESS_BARCODE_FORMAT_RSS_14 = "RSS_14";

    public static final String POSTPROCESS_BARCODE_FORMAT_RSS_EXPANDED = "RSS_EXPANDED";

    /**
     * The point where barcodes are looked for in the frame
     *
     * @see #POSTPROCESS_BARCODE_TARGET_TOLERANCE
     */
    public static final Key<Point> POSTPROCESS_BARCODE_TARGET =
        new Key<>("com.tellatec.smartglass.postprocess.barcodeTarget", Point.class);

    /**
     * Tolerance around {@link #POSTPROCESS_BARCODE_TARGET} within which barcodes are considered
     *
     * @see #POSTPROCESS_BARCODE_TARGET
     */
    public static final Key<Float> POSTPROCESS_BARCODE_TARGET_TOLERANCE =
        new Key<>("com.tellatec.smartglass.postprocess.barcodeTargetTolerance", Float.class);


    //endregion


    //region JPEG


    /**
     * The chroma subsampling of JPEG output
     */
    @NonNull
    @Deprecated
    private static final Key<Integer> JPEG_CHROMA_SUBSAMPLING =
        new Key<>("com.tellatec.smartglass.jpeg.chromaSubsampling", int.class);

    /**
     * 4:2:2 chroma subsampling
     *
     * @see #JPEG_CHROMA_SUBSAMPLING
     */
    @Deprecated
    private static final int JPEG_CHROMA_SUBSAMPLING_422 = 0;

    /**
     * 4:2:0 chroma subsampling
     *
     * @see #JPEG_CHROMA_SUBSAMPLING
     */
    @Deprecated
    private static final int JPEG_CHROMA_SUBSAMPLING_420 = 1;


    //endregion

    /**
     * Get the current value in this capture request for this key, or null if this key hasn't been set.
     *
     * @param key The metadata field to read.
     * @return the value associated with {@code key}, or {@code null} if not present.
     */
    @CheckResult
    @Nullable
    public abstract <T> T get(@NonNull Key<T> key);

    /**
     * Get the current value in this capture request for this key, or a default value if this key hasn't been
     * set.
     *
     * @param key          The metadata field to read.
     * @param defaultValue The default value to return in case key was not set
     * @return the value associated with {@code key}, or the default value if not set.
     */
    @CheckResult
    @NonNull
    public <T> T get(@NonNull Key<T> key, @NonNull T defaultValue) {
        // The default is returned whenever get yields null, whether the key was never set or was
        // set to null through Builder.set, which accepts a nullable value. It is returned as given
        // and is not checked against key.getType().
        T value = get(key);
        if (value == null) value = defaultValue;
        return value;
    }

    /**
     * Whether this request contains the given key
     *
     * @see #get
     * @see #getKeys
     */
    @CheckResult
    public abstract boolean containsKey(@NonNull final Key<?> key);

    /**
     * Return the keys that this request contains.
     *
     * @return a List of {@link #containsKey valid keys} for this request
     */
    @CheckResult
    @NonNull
    public abstract List<Key<?>> getKeys();

    /**
     * The capture request key entry.
     */
    public static final class Key<T> {
        /**
         * Final and set once, so hashCode and equals stay fixed while a key is held in a map or
         * set.
         */
        @NonNull
        private final String mName;

        @NonNull
        private final Class<T> mType;

        /**
         * Private, and Key is nested in CaptureRequest, so the static constants in this class are
         * the only request keys that can exist; Builder.set and get accept nothing else.
         */
        private Key(@NonNull final String name, @NonNull final Class<T> type) {
            mName = name;
            mType = type;
        }

        /**
         * Return the name of this capture request key.
         *
         * @return A unique key for the capture request
         */
        @NonNull
        public String getName() {
            // The name is the key's identity for equals and hashCode. All names in this class are
            // distinct, e.g. com.tellatec.smartglass.format.
            return mName;
        }

        /**
         * The runtime class of the capture request key.
         *
         * @return runtime class of the key.
         */
        @NonNull
        public Class<T> getType() {
            // Most keys here use a primitive class, such as int.class for the Key<Integer> FORMAT,
            // even though values are boxed, and Class.isInstance is false for any object then.
            // POSTPROCESS_BARCODE_TARGET_TOLERANCE uses Float.class, so the same check would pass
            // there.
            return mType;
        }

        @Override
        public int hashCode() {
            // Consistent with equals, which also reads only the name.
            return mName.hashCode();
        }

        @Override
        public boolean equals(final Object obj) {
            // Compares names only and ignores the type. Here instanceof Key means
            // CaptureRequest.Key, so a CameraCharacteristics.Key never matches. That includes
            // CameraCharacteristics.POSTPROCESS_AVAILABLE_BARCODE_FORMATS, which shares the name
            // com.tellatec.smartglass.postprocess.barcodeFormats with POSTPROCESS_BARCODE_FORMATS.
            // A null argument returns false.
            if (!(obj instanceof Key)) return false;
            return mName.equals(((Key<?>) obj).getName());
        }

        @Override
        public String toString() {
            // Example output: CaptureRequest.Key(com.tellatec.smartglass.format). The prefix
            // separates it from CameraCharacteristics.Key output.
            return "CaptureRequest.Key(" + getName() + ")";
        }
    }
}
