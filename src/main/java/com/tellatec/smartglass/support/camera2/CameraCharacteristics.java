/*
 * Defines the keys used to query support-library camera characteristics. Each key binds an Android
 * camera2 key, a Tellatec core-camera key, or both, to an exposed value type and a KeyConverter.
 * Building each constant during class initialization stores it in two static name maps, one per
 * backend, and the static lookups read those maps. The Android map keeps its earlier entry unless
 * the newer key compares equal, while the Tellatec map always takes the newer key. As a result,
 * keys derived from a shared Android key, such as exposure-time limits and gain, are found only by
 * their Tellatec names. Reading values, testing presence and listing request and result keys are
 * left to subclasses built around an ImplementationProvider.
 */
package com.tellatec.smartglass.support.camera2;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Size;
import android.util.SizeF;

import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.internal.ImplementationException;
import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;
import com.tellatec.smartglass.support.camera2.internal.KeyConverter;
import com.tellatec.smartglass.support.camera2.internal.Util;
import com.tellatec.smartglass.support.camera2.params.BlackLevelPattern;
import com.tellatec.smartglass.support.camera2.params.ColorSpaceTransform;
import com.tellatec.smartglass.support.camera2.params.StreamConfigurationMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Support-library view of camera characteristics. Each Key pairs an optional
 * android.hardware.camera2 key with an optional Tellatec key. Value access is left to subclasses
 * constructed with an ImplementationProvider.
 */
@SuppressWarnings("unused")
@Deprecated
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public abstract class CameraCharacteristics extends CameraMetadata<CameraCharacteristics.Key<?, ?, ?>> {

    /**
     * Index by Android name, filled as each constant below is constructed. Static fields
     * initialize in textual order, so this map must stay declared above the constants. Moved below
     * them, it would still be null when the first Key constructor calls containsKey, and class
     * initialization would fail.
     */
    private static final Map<String, Key<?, ?, ?>> KEYS_ANDROID = new HashMap<>();
    /**
     * Index by Tellatec name. Every registration puts here without an equality test, so the last
     * constant built with a given Tellatec key owns the entry. For example,
     * LENS_SHORTEST_FOCUS_DISTANCE is declared after LENS_INFO_MINIMUM_FOCUS_DISTANCE with the
     * same Tellatec key, so it is the one the Tellatec lookup returns.
     */
    private static final Map<String, Key<?, ?, ?>> KEYS_TELLATEC = new HashMap<>();

    /**
     * The provider is handed straight to CameraMetadata; this class adds no instance fields of its
     * own.
     */
    public CameraCharacteristics(ImplementationProvider implementation) {
        super(implementation);
    }

    /**
     * Returns null for a name that no constant registered. Calling this static method initializes
     * the class first, so every constant below has registered before the lookup runs. Where
     * several equal constants share a name, the one declared last is returned; otherwise the
     * first keeps it.
     */
    public static Key<?, ?, ?> getKeyByAndroidName(String name) {
        // Example: the Android name of SENSOR_INFO_EXPOSURE_TIME_RANGE returns that constant, not
        // SENSOR_MIN_EXPOSURE_TIME or SENSOR_MAX_EXPOSURE_TIME, because those later keys carry a
        // Tellatec key and so do not equal it.
        return KEYS_ANDROID.get(name);
    }

    /**
     * Same as the Android lookup, keyed by Tellatec names; Android-only keys are never found here.
     */
    public static Key<?, ?, ?> getKeyByTellatecName(String name) {
        // Here the last registration wins, so the Tellatec name shared by
        // SCALER_AVAILABLE_MAX_DIGITAL_ZOOM and SCALER_MAX_ZOOM yields SCALER_MAX_ZOOM. A name
        // that was never registered, including null, gives null.
        return KEYS_TELLATEC.get(name);
    }

    /**
     * Abstract, so the subclass decides which backend key it consults to answer presence for a
     * given Key.
     */
    public abstract boolean containsKey(Key<?, ?, ?> key);

    /**
     * The result is typed by the key's exposed type TE, whatever type TIA or TII the backend
     * stores. The key carries the converter between them through getConverter.
     */
    public abstract <TE, TIA, TII> TE get(Key<TE, TIA, TII> key);

    /**
     * The list holds support-library CaptureRequest keys, not Android or Tellatec request keys.
     */
    public abstract List<CaptureRequest.Key<?, ?, ?>> getAvailableCaptureRequestKeys();

    /**
     * As with request keys, the elements are support-library CaptureResult keys.
     */
    public abstract java.util.List<CaptureResult.Key<?, ?, ?>> getAvailableCaptureResultKeys();

    /**
     * TE is the type callers receive, TIA the value type of the Android key, and TII that of the
     * Tellatec key. Constants built with the Identity converter use one type for all three, while
     * converter-backed constants such as SENSOR_MAX_GAIN let them differ. Only mUnlisted can
     * change after construction.
     */
    public static final class Key<TE, TIA, TII> {
        /**
         * The Android name whenever an Android key exists, otherwise the Tellatec name. Equality
         * and hashing both depend on it.
         */
        private final String mName;
        /**
         * Passed in by most constructors and never checked against either backend key.
         * SENSOR_MAX_GAIN, for instance, exposes Float over an Android Range<Integer>.
         */
        private final Class<TE> mType;
        /**
         * Null for Tellatec-only keys such as SCALER_MAX_OFFSET and for keys built from a bare
         * name.
         */
        private final android.hardware.camera2.CameraCharacteristics.Key<TIA> mDispatchKeyAndroid;
        /**
         * Null for Android-only keys. Its value also takes part in equals.
         */
        private final com.tellatec.smartglass.core.camera.CameraCharacteristics.Key<TII> mDispatchKeyTellatec;
        /**
         * Set to Identity by every constructor that does not take an explicit converter.
         */
        private final KeyConverter<TE, TIA, TII> mConvert;
        /**
         * Starts false in every constructor. Only setUnlisted changes it, and nothing resets it.
         */
        private boolean mUnlisted;

        private Key(android.hardware.camera2.CameraCharacteristics.Key<TIA> keyAndroid,
                com.tellatec.smartglass.core.camera.CameraCharacteristics.Key<TII> keyTellatec, Class<TE> type) {
            // Delegating means this two-key form, which does not take a converter, still runs the
            // null check and registers in both maps exactly like the full constructor.
            this(keyAndroid, keyTellatec, type, new KeyConverter.Identity());
        }

        /**
         * Full constructor. Either dispatch key may be null, but not both. The converter is typed
         * over the exposed type TE, the Android value type TIA and the Tellatec value type TII.
         */
        private Key(android.hardware.camera2.CameraCharacteristics.Key<TIA> keyAndroid,
                com.tellatec.smartglass.core.camera.CameraCharacteristics.Key<TII> keyTellatec, Class<TE> type,
                KeyConverter<TE, TIA, TII> convert) {
            // The check runs before any field is set or any map touched, so a rejected key is
            // never registered.
            if (keyAndroid == null && keyTellatec == null)
                throw new IllegalArgumentException("key parameters can't be both null.");
            // When both keys are given, the Android name wins. getName, equals and hashCode then
            // follow the Android side, and the Tellatec name shows only for Tellatec-only keys.
            mName = keyAndroid == null ? keyTellatec.getName() : keyAndroid.getName();
            // The exposed type is stored as given and is not compared with either backend key's
            // value type.
            mType = type;
            mDispatchKeyAndroid = keyAndroid;
            mDispatchKeyTellatec = keyTellatec;
            mConvert = convert;
            mUnlisted = false;
            // HashMap.put replaces any earlier key registered under the same name. Under an Android
            // name this happens only when the earlier key is equal, so a key that derives its value
            // from another Android key leaves that key's entry in place.
            if (keyAndroid != null && (!KEYS_ANDROID.containsKey(mName) || equals(KEYS_ANDROID.get(mName))))
                KEYS_ANDROID.put(keyAndroid.getName(), this);
            // All fields are assigned above before `this` is stored, so lookups never see a
            // half-initialized key once class initialization completes.
            if (keyTellatec != null)
                KEYS_TELLATEC.put(keyTellatec.getName(), this);
        }

        /**
         * Android-only key with the Identity converter. It is absent from the Tellatec map, and
         * toTellatecKey returns null for it.
         */
        private Key(android.hardware.camera2.CameraCharacteristics.Key<TIA> keyAndroid, Class<TE> type) {
            // Passing null as the Tellatec key routes through the full constructor, whose null
            // check then requires keyAndroid to be non-null.
            this(keyAndroid, null, type, new KeyConverter.Identity());
        }

        /**
         * Tellatec-only key. Its exposed type is read from the Tellatec key instead of being
         * passed in. It has no Android mapping, so toAndroidKey returns null and only the Tellatec
         * map holds it.
         */
        private Key(com.tellatec.smartglass.core.camera.CameraCharacteristics.Key<TII> keyTellatec) {
            // Checked here because this constructor does not delegate to the full one and would
            // otherwise fail on getName with a null key.
            if (keyTellatec == null)
                throw new IllegalArgumentException("key parameter can't be null.");
            mName = keyTellatec.getName();
            // Any ClassCastException raised in this block is rethrown as ImplementationException,
            // keeping the original as its cause.
            try {
                @SuppressWarnings("unchecked")
                Class<TE> type = (Class<TE>) keyTellatec.getType();
                mType = type;
            } catch (ClassCastException e) {
                throw new ImplementationException("Key error: type mismatch for key value types.", e);
            }
            mDispatchKeyAndroid = null;
            mDispatchKeyTellatec = keyTellatec;
            // Always Identity, so for constants built here TE, TIA and TII are all the Tellatec
            // key's type, as SCALER_MAX_OFFSET's Point declaration shows.
            mConvert = new KeyConverter.Identity<>();
            mUnlisted = false;
            // Registered only in the Tellatec map and without an equality test, so it would
            // replace any earlier key with the same Tellatec name.
            KEYS_TELLATEC.put(mName, this);
        }

        /**
         * Takes no backend keys and registers in neither map. Neither lookup finds such a key, and
         * toAndroidKey and toTellatecKey both return null. No argument is checked; with a null
         * name, equals and hashCode throw NullPointerException.
         */
        private Key(String name, Class<TE> type) {
            mName = name;
            mType = type;
            mDispatchKeyAndroid = null;
            mDispatchKeyTellatec = null;
            mConvert = new KeyConverter.Identity<>();
            mUnlisted = false;
        }

        /**
         * Private, so only code inside CameraCharacteristics can mark a key. The change is
         * one-way.
         */
        private void setUnlisted() {
            mUnlisted = true;
        }

        @Override
        public boolean equals(Object obj) {
            // Objects.equals further down treats two null Tellatec keys as equal. Two Android-only
            // keys with the same Android name therefore compare equal, which is what lets a later
            // one replace an earlier one in the Android map.
            if (obj == null || !(obj instanceof Key))
                return false;

            // The cast is unchecked only in its type arguments; the instanceof test above ensures
            // it succeeds at runtime for any Key.
            @SuppressWarnings("unchecked")
            Key<TE, TIA, TII> other = (Key<TE, TIA, TII>) obj;
            // The name and the Tellatec key are compared, never the type or converter. Keys that
            // share both are interchangeable as map or set keys, whatever their type parameters.
            return mName.equals(other.getName())
                    && Objects.equals(mDispatchKeyTellatec, other.mDispatchKeyTellatec);
        }

        /**
         * Each call returns the converter instance fixed at construction.
         */
        public KeyConverter<TE, TIA, TII> getConverter() {
            return mConvert;
        }

        /**
         * For two-key constants this is the Android name, so it can differ from the Tellatec name
         * that getKeyByTellatecName was called with.
         */
        public String getName() {
            return mName;
        }

        /**
         * For SENSOR_MAX_GAIN this is Float.class even though toAndroidKey yields a Range<Integer>
         * key, so callers must not assume it matches either backend's value class.
         */
        public Class<TE> getType() {
            return mType;
        }

        @Override
        public int hashCode() {
            // Keys that are equal always share a name, which keeps this consistent with equals.
            // SENSOR_MIN_EXPOSURE_TIME and SENSOR_MAX_EXPOSURE_TIME hash alike without being
            // equal; hashed collections then fall back to equals to tell them apart.
            return mName.hashCode();
        }

        /**
         * False unless setUnlisted has been called on this key.
         */
        public boolean isUnlisted() {
            return mUnlisted;
        }

        /**
         * Null for keys built only from an Tellatec key, such as SCALER_MAX_OFFSET.
         */
        public android.hardware.camera2.CameraCharacteristics.Key<TIA> toAndroidKey() {
            // For a key that reuses another's Android key, such as SENSOR_MAX_GAIN, this returns
            // the shared key, the same one SENSOR_INFO_SENSITIVITY_RANGE returns.
            return mDispatchKeyAndroid;
        }

        /**
         * Null for every Android-only constant, including those built with an explicit null
         * Tellatec key such as SENSOR_BLACK_LEVEL_PATTERN.
         */
        public com.tellatec.smartglass.core.camera.CameraCharacteristics.Key<TII> toTellatecKey() {
            return mDispatchKeyTellatec;
        }

        @Override
        public String toString() {
            // Only the resolved name is shown. Keys that share a name, such as
            // SENSOR_INFO_EXPOSURE_TIME_RANGE and SENSOR_MIN_EXPOSURE_TIME, print identically even
            // though they are not equal.
            return "CameraCharacteristics.Key(" + this.getName() + ')';
        }
    }

    /**
     * Each constant registers itself in the name maps as it is constructed. Adding a constant that
     * reuses an existing Android or Tellatec key therefore changes which key the lookups return.
     */
    public static final Key<int[], int[], int[]> COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES = new Key<>(
            android.hardware.camera2.CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES, int[].class);
    /**
     * Android-only with the default Identity converter: absent from the Tellatec map, and
     * toTellatecKey returns null.
     */
    public static final Key<int[], int[], int[]> CONTROL_AE_AVAILABLE_ANTIBANDING_MODES = new Key<>(
            android.hardware.camera2.CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES, int[].class);
    /**
     * Two-key constant. The one object is stored under the Android name in the Android map and
     * under the Tellatec name in the Tellatec map, and getName reports the Android name.
     */
    public static final Key<int[], int[], int[]> CONTROL_AE_AVAILABLE_MODES = new Key<>(
            android.hardware.camera2.CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES,
            com.tellatec.smartglass.core.camera.CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, int[].class);
    /**
     * Java has no class literal for a parameterized type such as Range<Integer>[]. The Class is
     * therefore taken from the mClass field of an anonymous Util.TypeHelp subclass.
     */
    public static final Key<android.util.Range<Integer>[], android.util.Range<Integer>[], android.util.Range<Integer>[]> CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES = new Key<>(
            android.hardware.camera2.CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
            new Util.TypeHelp<android.util.Range<Integer>[]>() {
            }.mClass);
    /**
     * The same Util.TypeHelp approach yields a Class for a single Range<Integer>.
     */
    public static final Key<android.util.Range<Integer>, android.util.Range<Integer>, android.util.Range<Integer>> CONTROL_AE_COMPENSATION_RANGE = new Key<>(
            android.hardware.camera2.CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE,
            new Util.TypeHelp<android.util.Range<Integer>>() {
            }.mClass);
    public static final Key<android.util.Rational, android.util.Rational, android.util.Rational> CONTROL_AE_COMPENSATION_STEP = new Key<>(
            android.hardware.camera2.CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP,
            android.util.Rational.class);
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static final Key<Boolean, Boolean, Boolean> CONTROL_AE_LOCK_AVAILABLE = new Key<>(
            android.hardware.camera2.CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, Boolean.class);
    /**
     * Two-key like CONTROL_AE_AVAILABLE_MODES. Its exposed, Android and Tellatec types are all
     * int[].
     */
    public static final Key<int[], int[], int[]> CONTROL_AF_AVAILABLE_MODES = new Key<>(
            android.hardware.camera2.CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
            com.tellatec.smartglass.core.camera.CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, int[].class);
    public static final Key<int[], int[], int[]> CONTROL_AVAILABLE_EFFECTS = new Key<>(
            android.hardware.camera2.CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS, int[].class);
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static final Key<int[], int[], int[]> CONTROL_AVAILABLE_MODES = new Key<>(
            android.hardware.camera2.CameraCharacteristics.CONTROL_AVAILABLE_MODES, int[].class);
    public static final Key<int[], int[], int[]> CONTROL_AVAILABLE_SCENE_MODES = new Key<>(
            android.hardware.camera2.CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, int[].class);
    public static final Key<int[], int[], int[]> CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES = new Key<>(
            android.hardware.camera2.CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES,
            int[].class);
    public static final Key<int[], int[], int[]> CONTROL_AWB_AVAILABLE_MODES = new Key<>(
            android.hardware.camera2.CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, int[].class);
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static final Key<Boolean, Boolean, Boolean> CONTROL_AWB_LOCK_AVAILABLE = new Key<>(
            android.hardware.camera2.CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE, Boolean.class);
    /**
     * The three region maxima use three distinct Android keys, so each registers under its own
     * name and none displaces another.
     */
    public static final Key<Integer, Integer, Integer> CONTROL_MAX_REGIONS_AE = new Key<>(
            android.hardware.camera2.CameraCharacteristics.CONTROL_MAX_REGIONS_AE, Integer.class);
    public static final Key<Integer, Integer, Integer> CONTROL_MAX_REGIONS_AF = new Key<>(
            android.hardware.camera2.CameraCharacteristics.CONTROL_MAX_REGIONS_AF, Integer.class);
    public static final Key<Integer, Integer, Integer> CONTROL_MAX_REGIONS_AWB = new Key<>(
            android.hardware.camera2.CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, Integer.class);
    /**
     * Another Range<Integer> type, obtained through Util.TypeHelp as for the exposure-compensation
     * range above.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static final Key<android.util.Range<Integer>, android.util.Range<Integer>, android.util.Range<Integer>> CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE = new Key<>(
            android.hardware.camera2.CameraCharacteristics.CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE,
            new Util.TypeHelp<android.util.Range<Integer>>() {
            }.mClass);
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static final Key<Boolean, Boolean, Boolean> DEPTH_DEPTH_IS_EXCLUSIVE = new Key<>(
            android.hardware.camera2.CameraCharacteristics.DEPTH_DEPTH_IS_EXCLUSIVE, Boolean.class);
    public static final Key<int[], int[], int[]> EDGE_AVAILABLE_EDGE_MODES = new Key<>(
            android.hardware.camera2.CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES, int[].class);
    public static final Key<Boolean, Boolean, Boolean> FLASH_INFO_AVAILABLE = new Key<>(
            android.hardware.camera2.CameraCharacteristics.FLASH_INFO_AVAILABLE, Boolean.class);
    public static final Key<int[], int[], int[]> HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES = new Key<>(
            android.hardware.camera2.CameraCharacteristics.HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES, int[].class);
    public static final Key<Integer, Integer, Integer> INFO_SUPPORTED_HARDWARE_LEVEL = new Key<>(
            android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, Integer.class);
    /**
     * Array types such as Size[] have ordinary class literals, so Util.TypeHelp is not needed
     * here.
     */
    public static final Key<android.util.Size[], android.util.Size[], android.util.Size[]> JPEG_AVAILABLE_THUMBNAIL_SIZES = new Key<>(
            android.hardware.camera2.CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES, android.util.Size[].class);
    public static final Key<Integer, Integer, Integer> LENS_FACING = new Key<>(
            android.hardware.camera2.CameraCharacteristics.LENS_FACING, Integer.class);
    public static final Key<float[], float[], float[]> LENS_INFO_AVAILABLE_APERTURES = new Key<>(
            android.hardware.camera2.CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, float[].class);
    public static final Key<float[], float[], float[]> LENS_INFO_AVAILABLE_FILTER_DENSITIES = new Key<>(
            android.hardware.camera2.CameraCharacteristics.LENS_INFO_AVAILABLE_FILTER_DENSITIES, float[].class);
    public static final Key<float[], float[], float[]> LENS_INFO_AVAILABLE_FOCAL_LENGTHS = new Key<>(
            android.hardware.camera2.CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, float[].class);
    public static final Key<int[], int[], int[]> LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION = new Key<>(
            android.hardware.camera2.CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, int[].class);
    public static final Key<Integer, Integer, Integer> LENS_INFO_FOCUS_DISTANCE_CALIBRATION = new Key<>(
            android.hardware.camera2.CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION, Integer.class);
    public static final Key<Float, Float, Float> LENS_INFO_HYPERFOCAL_DISTANCE = new Key<>(
            android.hardware.camera2.CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE, Float.class);
    /**
     * Two-key. LENS_SHORTEST_FOCUS_DISTANCE, declared at the end with the same two keys, equals
     * this constant and takes over both map entries. Name lookups then return that later constant,
     * although this one stays usable and compares equal to it.
     */
    public static final Key<Float, Float, Float> LENS_INFO_MINIMUM_FOCUS_DISTANCE = new Key<>(
            android.hardware.camera2.CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE,
            com.tellatec.smartglass.core.camera.CameraCharacteristics.LENS_SHORTEST_FOCUS_DISTANCE, Float.class);
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static final Key<float[], float[], float[]> LENS_INTRINSIC_CALIBRATION = new Key<>(
            android.hardware.camera2.CameraCharacteristics.LENS_INTRINSIC_CALIBRATION, float[].class);
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static final Key<float[], float[], float[]> LENS_POSE_ROTATION = new Key<>(
            android.hardware.camera2.CameraCharacteristics.LENS_POSE_ROTATION, float[].class);
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static final Key<float[], float[], float[]> LENS_POSE_TRANSLATION = new Key<>(
            android.hardware.camera2.CameraCharacteristics.LENS_POSE_TRANSLATION, float[].class);
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static final Key<float[], float[], float[]> LENS_RADIAL_DISTORTION = new Key<>(
            android.hardware.camera2.CameraCharacteristics.LENS_RADIAL_DISTORTION, float[].class);
    public static final Key<int[], int[], int[]> NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES = new Key<>(
            android.hardware.camera2.CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES,
            int[].class);
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static final Key<Integer, Integer, Integer> REPROCESS_MAX_CAPTURE_STALL = new Key<>(
            android.hardware.camera2.CameraCharacteristics.REPROCESS_MAX_CAPTURE_STALL, Integer.class);
    public static final Key<int[], int[], int[]> REQUEST_AVAILABLE_CAPABILITIES = new Key<>(
            android.hardware.camera2.CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, int[].class);
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static final Key<Integer, Integer, Integer> REQUEST_MAX_NUM_INPUT_STREAMS = new Key<>(
            android.hardware.camera2.CameraCharacteristics.REQUEST_MAX_NUM_INPUT_STREAMS, Integer.class);
    public static final Key<Integer, Integer, Integer> REQUEST_MAX_NUM_OUTPUT_PROC = new Key<>(
            android.hardware.camera2.CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC, Integer.class);
    public static final Key<Integer, Integer, Integer> REQUEST_MAX_NUM_OUTPUT_PROC_STALLING = new Key<>(
            android.hardware.camera2.CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC_STALLING, Integer.class);
    public static final Key<Integer, Integer, Integer> REQUEST_MAX_NUM_OUTPUT_RAW = new Key<>(
            android.hardware.camera2.CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_RAW, Integer.class);
    public static final Key<Integer, Integer, Integer> REQUEST_PARTIAL_RESULT_COUNT = new Key<>(
            android.hardware.camera2.CameraCharacteristics.REQUEST_PARTIAL_RESULT_COUNT, Integer.class);
    public static final Key<Byte, Byte, Byte> REQUEST_PIPELINE_MAX_DEPTH = new Key<>(
            android.hardware.camera2.CameraCharacteristics.REQUEST_PIPELINE_MAX_DEPTH, Byte.class);
    /**
     * Shares both keys with SCALER_MAX_ZOOM further down. Once the class has initialized, neither
     * map entry refers to this constant, though it equals SCALER_MAX_ZOOM.
     */
    public static final Key<Float, Float, Float> SCALER_AVAILABLE_MAX_DIGITAL_ZOOM = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM,
            com.tellatec.smartglass.core.camera.CameraCharacteristics.SCALER_MAX_ZOOM, Float.class);
    public static final Key<Integer, Integer, Integer> SCALER_CROPPING_TYPE = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SCALER_CROPPING_TYPE, Integer.class);
    /**
     * Both backends supply their own map types, so the converter is typed over the Android map,
     * the Tellatec map and the support-library StreamConfigurationMap.
     */
    public static final Key<StreamConfigurationMap, android.hardware.camera2.params.StreamConfigurationMap, com.tellatec.smartglass.core.camera.CameraCharacteristics.StreamConfigurationMap> SCALER_STREAM_CONFIGURATION_MAP = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            com.tellatec.smartglass.core.camera.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMap.class, new KeyConverter.StreamConfigurationMapConverter());
    public static final Key<int[], int[], int[]> SENSOR_AVAILABLE_TEST_PATTERN_MODES = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SENSOR_AVAILABLE_TEST_PATTERN_MODES, int[].class);
    /**
     * The explicit null Tellatec key makes this constant Android-only while still choosing a
     * converter, which the two-argument Android-only constructor cannot do. TII names the support
     * BlackLevelPattern, though no Tellatec key uses it.
     */
    public static final Key<BlackLevelPattern, android.hardware.camera2.params.BlackLevelPattern, BlackLevelPattern> SENSOR_BLACK_LEVEL_PATTERN = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN, null, BlackLevelPattern.class,
            new KeyConverter.BlackLevelPatternConverter());
    /**
     * Same pattern as SENSOR_BLACK_LEVEL_PATTERN, converting to the support ColorSpaceTransform.
     * Each of the six transform constants creates its own converter instance.
     */
    public static final Key<ColorSpaceTransform, android.hardware.camera2.params.ColorSpaceTransform, ColorSpaceTransform> SENSOR_CALIBRATION_TRANSFORM1 = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM1, null,
            ColorSpaceTransform.class, new KeyConverter.ColorSpaceTransformConverter());
    public static final Key<ColorSpaceTransform, android.hardware.camera2.params.ColorSpaceTransform, ColorSpaceTransform> SENSOR_CALIBRATION_TRANSFORM2 = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM2, null,
            ColorSpaceTransform.class, new KeyConverter.ColorSpaceTransformConverter());
    public static final Key<ColorSpaceTransform, android.hardware.camera2.params.ColorSpaceTransform, ColorSpaceTransform> SENSOR_COLOR_TRANSFORM1 = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SENSOR_COLOR_TRANSFORM1, null, ColorSpaceTransform.class,
            new KeyConverter.ColorSpaceTransformConverter());
    public static final Key<ColorSpaceTransform, android.hardware.camera2.params.ColorSpaceTransform, ColorSpaceTransform> SENSOR_COLOR_TRANSFORM2 = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SENSOR_COLOR_TRANSFORM2, null, ColorSpaceTransform.class,
            new KeyConverter.ColorSpaceTransformConverter());
    public static final Key<ColorSpaceTransform, android.hardware.camera2.params.ColorSpaceTransform, ColorSpaceTransform> SENSOR_FORWARD_MATRIX1 = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SENSOR_FORWARD_MATRIX1, null, ColorSpaceTransform.class,
            new KeyConverter.ColorSpaceTransformConverter());
    public static final Key<ColorSpaceTransform, android.hardware.camera2.params.ColorSpaceTransform, ColorSpaceTransform> SENSOR_FORWARD_MATRIX2 = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SENSOR_FORWARD_MATRIX2, null, ColorSpaceTransform.class,
            new KeyConverter.ColorSpaceTransformConverter());
    public static final Key<android.graphics.Rect, android.graphics.Rect, android.graphics.Rect> SENSOR_INFO_ACTIVE_ARRAY_SIZE = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, android.graphics.Rect.class);
    public static final Key<Integer, Integer, Integer> SENSOR_INFO_COLOR_FILTER_ARRANGEMENT = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT, Integer.class);
    /**
     * Android-only with a converter. TII is left as Object because no Tellatec key fixes that
     * type.
     */
    public static final Key<android.util.Range<Long>, android.util.Range<Long>, Object> SENSOR_INFO_EXPOSURE_TIME_RANGE = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, null,
            new Util.TypeHelp<android.util.Range<Long>>() {
            }.mClass, new KeyConverter.SensorExposureTimeRangeConverter());
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static final Key<Boolean, Boolean, Boolean> SENSOR_INFO_LENS_SHADING_APPLIED = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_LENS_SHADING_APPLIED, Boolean.class);
    /**
     * Two-key with Identity: both backends are declared as Long, so no conversion is supplied.
     */
    public static final Key<Long, Long, Long> SENSOR_INFO_MAX_FRAME_DURATION = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION,
            com.tellatec.smartglass.core.camera.CameraCharacteristics.SENSOR_MAX_FRAME_DURATION, Long.class);
    public static final Key<SizeF, SizeF, SizeF> SENSOR_INFO_PHYSICAL_SIZE = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF.class);
    public static final Key<Size, Size, Size> SENSOR_INFO_PIXEL_ARRAY_SIZE = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, Size.class);
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static final Key<Rect, Rect, Rect> SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE,
            Rect.class);
    /**
     * SENSOR_MAX_GAIN later reuses this Android key. Because its Tellatec key differs, the
     * Android-name lookup keeps returning this constant.
     */
    public static final Key<android.util.Range<Integer>, android.util.Range<Integer>, android.util.Range<Integer>> SENSOR_INFO_SENSITIVITY_RANGE = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE,
            new Util.TypeHelp<android.util.Range<Integer>>() {
            }.mClass);
    public static final Key<Integer, Integer, Integer> SENSOR_INFO_TIMESTAMP_SOURCE = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, Integer.class);
    public static final Key<Integer, Integer, Integer> SENSOR_INFO_WHITE_LEVEL = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL, Integer.class);
    public static final Key<Integer, Integer, Integer> SENSOR_MAX_ANALOG_SENSITIVITY = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY, Integer.class);
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static final Key<Rect[], Rect[], Rect[]> SENSOR_OPTICAL_BLACK_REGIONS = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SENSOR_OPTICAL_BLACK_REGIONS, Rect[].class);
    public static final Key<Integer, Integer, Integer> SENSOR_ORIENTATION = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SENSOR_ORIENTATION, Integer.class);
    public static final Key<Integer, Integer, Integer> SENSOR_REFERENCE_ILLUMINANT1 = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1, Integer.class);
    /**
     * The exposed type is declared here as Byte, unlike the Integer of
     * SENSOR_REFERENCE_ILLUMINANT1; the constructor stores whatever class it is given.
     */
    public static final Key<Byte, Byte, Byte> SENSOR_REFERENCE_ILLUMINANT2 = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT2, Byte.class);
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static final Key<int[], int[], int[]> SHADING_AVAILABLE_MODES = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SHADING_AVAILABLE_MODES, int[].class);
    public static final Key<int[], int[], int[]> STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES = new Key<>(
            android.hardware.camera2.CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, int[].class);
    public static final Key<boolean[], boolean[], boolean[]> STATISTICS_INFO_AVAILABLE_HOT_PIXEL_MAP_MODES = new Key<>(
            android.hardware.camera2.CameraCharacteristics.STATISTICS_INFO_AVAILABLE_HOT_PIXEL_MAP_MODES,
            boolean[].class);
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static final Key<int[], int[], int[]> STATISTICS_INFO_AVAILABLE_LENS_SHADING_MAP_MODES = new Key<>(
            android.hardware.camera2.CameraCharacteristics.STATISTICS_INFO_AVAILABLE_LENS_SHADING_MAP_MODES,
            int[].class);
    public static final Key<Integer, Integer, Integer> STATISTICS_INFO_MAX_FACE_COUNT = new Key<>(
            android.hardware.camera2.CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, Integer.class);
    public static final Key<Integer, Integer, Integer> SYNC_MAX_LATENCY = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SYNC_MAX_LATENCY, Integer.class);
    public static final Key<int[], int[], int[]> TONEMAP_AVAILABLE_TONE_MAP_MODES = new Key<>(
            android.hardware.camera2.CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES, int[].class);
    public static final Key<Integer, Integer, Integer> TONEMAP_MAX_CURVE_POINTS = new Key<>(
            android.hardware.camera2.CameraCharacteristics.TONEMAP_MAX_CURVE_POINTS, Integer.class);

    /**
     * Built from the same Android and Tellatec keys as SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, so it
     * replaces that key's entry in both maps, and both name lookups return this one. It also gets
     * the same name, so the two keys compare equal.
     */
    public static final Key<Float, Float, Float> SCALER_MAX_ZOOM = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM,
            com.tellatec.smartglass.core.camera.CameraCharacteristics.SCALER_MAX_ZOOM, Float.class);
    /**
     * Tellatec-only. getKeyByAndroidName never finds it, and its Point type comes from the
     * Tellatec key.
     */
    public static final Key<Point, Point, Point> SCALER_MAX_OFFSET = new Key<>(
            com.tellatec.smartglass.core.camera.CameraCharacteristics.SCALER_MAX_OFFSET);
    /**
     * Uses the Android key of SENSOR_INFO_EXPOSURE_TIME_RANGE, as does SENSOR_MAX_EXPOSURE_TIME,
     * yet neither takes over that name in the Android map. All three share that name but differ
     * in their Tellatec key, so they do not compare equal. Only the boolean differs between the
     * two converters.
     */
    public static final Key<Long, android.util.Range<Long>, Long> SENSOR_MIN_EXPOSURE_TIME = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE,
            com.tellatec.smartglass.core.camera.CameraCharacteristics.SENSOR_MIN_EXPOSURE_TIME, Long.class,
            new KeyConverter.SensorMinMaxExposureTimeConverter(true));
    /**
     * Stored only under its Tellatec name. getKeyByTellatecName finds it by that name, while
     * getKeyByAndroidName, given the shared Android name, returns SENSOR_INFO_EXPOSURE_TIME_RANGE.
     * Its converter is built with false where SENSOR_MIN_EXPOSURE_TIME's is built with true.
     */
    public static final Key<Long, android.util.Range<Long>, Long> SENSOR_MAX_EXPOSURE_TIME = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE,
            com.tellatec.smartglass.core.camera.CameraCharacteristics.SENSOR_MAX_EXPOSURE_TIME, Long.class,
            new KeyConverter.SensorMinMaxExposureTimeConverter(false));
    /**
     * The Android side yields a Range<Integer> while the exposed type is Float; bridging the two
     * is left to SensorGainSensitivityConverter. It shares SENSOR_INFO_SENSITIVITY_RANGE's Android
     * name but not its Tellatec key, so it neither takes over that map entry nor equals it.
     */
    public static final Key<Float, android.util.Range<Integer>, Float> SENSOR_MAX_GAIN = new Key<>(
            android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE,
            com.tellatec.smartglass.core.camera.CameraCharacteristics.SENSOR_MAX_GAIN, Float.class,
            new KeyConverter.SensorGainSensitivityConverter());
    /**
     * Equals LENS_INFO_MINIMUM_FOCUS_DISTANCE, since both have the same Android name and the same
     * Tellatec key. It therefore replaces that constant in the Android map through the equality
     * rule and in the Tellatec map unconditionally. Because it is the last constant declared,
     * nothing later can displace it, and both name lookups return it.
     */
    public static final Key<Float, Float, Float> LENS_SHORTEST_FOCUS_DISTANCE = new Key<>(
            android.hardware.camera2.CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE,
            com.tellatec.smartglass.core.camera.CameraCharacteristics.LENS_SHORTEST_FOCUS_DISTANCE, Float.class);
}
