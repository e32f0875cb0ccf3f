/*
 * Defines the keys for capture settings that can go either to the Android camera2 API or to a
 * Tellatec camera API, plus the abstract request and builder that implementations fill in. Each
 * public Key constant is created during class initialization. Its constructor registers it in
 * KEYS_ANDROID, KEYS_TELLATEC or both, so name lookups only work once the class has been
 * initialized. A Key holds the platform key objects it dispatches to and a KeyConverter that
 * translates between the caller's value type and each side's value type. Requests and builders
 * take Key objects and values typed by the key's first type parameter.
 */
package com.tellatec.smartglass.support.camera2;

import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.util.Pair;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.internal.ImplementationException;
import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;
import com.tellatec.smartglass.support.camera2.internal.KeyConverter;
import com.tellatec.smartglass.support.camera2.internal.Util;
import com.tellatec.smartglass.support.camera2.params.ColorSpaceTransform;
import com.tellatec.smartglass.support.camera2.params.MeteringRectangle;
import com.tellatec.smartglass.support.camera2.params.RggbChannelVector;
import com.tellatec.smartglass.support.camera2.params.TonemapCurve;

import java.util.HashMap;
import java.util.Map;

/**
 * A list of key-value pairs describing all settings related
 * to capturing and throughput for a request.
 */
@Deprecated
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public abstract class CaptureRequest extends CameraMetadata<CaptureRequest.Key<?, ?, ?>> {

    /**
     * Filled by the four-argument Key constructor under the Android key's name. Both maps must be
     * declared before any Key constant, because static fields initialize in textual order. A
     * constant created earlier would call put on a null map, and class initialization would fail.
     */
    private static final Map<String, Key<?, ?, ?>> KEYS_ANDROID = new HashMap<>();
    /**
     * Keys are stored by the name of their Tellatec key, which can differ from Key.getName(). A
     * later key with the same name replaces the earlier entry.
     */
    private static final Map<String, Key<?, ?, ?>> KEYS_TELLATEC = new HashMap<>();

    /**
     * The ImplementationProvider is handed to CameraMetadata; subclasses supply the abstract
     * accessors below.
     */
    public CaptureRequest(ImplementationProvider implementation) {
        super(implementation);
    }

    /**
     * Maps any Android key to the implementation key object.
     */
    @Nullable
    public static Key<?, ?, ?> getKeyByAndroidName(@NonNull String key) {
        // Returns null when no key was registered under that name. That includes Tellatec-only
        // keys such as FORMAT, and CONTROL_ENABLE_ZSL below API O, since that constant is never
        // constructed there. The lookup string is the Android key's getName() value.
        return KEYS_ANDROID.get(key);
    }

    /**
     * Maps any Tellatec key to the implementation key object.
     */
    @Nullable
    public static Key<?, ?, ?> getKeyByTellatecName(@NonNull String key) {
        // Tellatec-only keys and keys built with both an Android and an Tellatec key can be found
        // here. A key is listed under its Tellatec name, which for SENSOR_SENSITIVITY is the
        // SENSOR_GAIN key's name.
        return KEYS_TELLATEC.get(key);
    }


    public abstract Object getTag();

    public abstract <T, TA, TI> boolean containsKey(@NonNull Key<T, TA, TI> key);

    /**
     * The result is typed by the key's first type parameter, the caller-facing type. So for
     * SENSOR_SENSITIVITY it is an Integer, even though the Tellatec side of that key holds a Float
     * gain.
     */
    @Nullable
    public abstract <T, TA, TI> T get(@NonNull Key<T, TA, TI> key);

    /**
     * Declared only for API M and above, so callers on lower levels must check
     * Build.VERSION.SDK_INT before calling it.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public abstract boolean isReprocess();

    /**
     * Works in the same caller-facing types as CaptureRequest.get: set and get take values of the
     * key's first type parameter. Output Surfaces are added or removed before build produces the
     * CaptureRequest.
     */
    public abstract static class Builder {
        public abstract void addTarget(@NonNull Surface outputTarget);

        @NonNull
        public abstract CaptureRequest build();

        @Nullable
        public abstract <T, TA, TI> T get(@NonNull Key<T, TA, TI> key);

        public abstract void removeTarget(@NonNull Surface outputTarget);

        /**
         * The compiler ties the value's type to the key. For example, set(SCALER_ZOOM, 2.0f) takes
         * a Float while set(SCALER_CROP_REGION, rect) takes a Rect. The key's converter is what
         * relates such values to the dispatch side's types.
         */
        public abstract <T, TA, TI> void set(@NonNull Key<T, TA, TI> key, T value);

        public abstract void setTag(@Nullable Object tag);
    }

    /**
     * Type parameters are the value type seen by callers, the Android value type and the Tellatec
     * value type; mConvert translates between them. Equality and hashing use only the name, so two
     * keys with the same name compare equal whatever their types.
     */
    public static final class Key<TE, TIA, TII> {

        /**
         * Used by equals, hashCode and toString. For a key built with an Android key this is the
         * Android name, even when a Tellatec key is also present.
         */
        @NonNull
        private final String mName;
        /**
         * The caller-facing value class. For example, it is Integer.class for SENSOR_SENSITIVITY
         * although that key's Tellatec value type is Float.
         */
        @NonNull
        private final Class<TE> mType;
        /**
         * Null for Tellatec-only keys such as FORMAT, SCALER_ZOOM and SCALER_OFFSET.
         */
        @Nullable
        private final android.hardware.camera2.CaptureRequest.Key<TIA> mDispatchKeyAndroid;
        /**
         * Null for Android-only keys such as BLACK_LEVEL_LOCK or TONEMAP_CURVE.
         */
        @Nullable
        private final com.tellatec.smartglass.core.camera.CaptureRequest.Key<TII>
                mDispatchKeyTellatec;
        /**
         * Identity for keys whose three type parameters are the same class; other constants pass a
         * converter that matches their type parameters.
         */
        @NonNull
        private final KeyConverter<TE, TIA, TII> mConvert;
        /**
         * Not final, so setUnlisted can change it after construction. Among the constants here
         * only SCALER_ZOOM and SCALER_OFFSET set it.
         */
        private boolean mUnlisted;

        /**
         * Sets neither dispatch key and registers in neither map, so neither name lookup can find
         * a key made this way.
         */
        private Key(@NonNull String name, @NonNull Class<TE> type) {
            mName = name;
            mType = type;
            mDispatchKeyAndroid = null;
            mDispatchKeyTellatec = null;
            mConvert = new KeyConverter.Identity<>();
        }

        private Key(@NonNull android.hardware.camera2.CaptureRequest.Key<TIA> keyAndroid,
                @NonNull Class<TE> type) {
            // Used where all three type parameters are the same class, as in every two-argument
            // constant here, so an identity converter fits. The Tellatec side is null, so the key
            // registers only in KEYS_ANDROID.
            this(keyAndroid, null, type, new KeyConverter.Identity());
        }

        /**
         * keyTellatec may be null, and then this behaves like the Android-only constructor.
         */
        private Key(@NonNull android.hardware.camera2.CaptureRequest.Key<TIA> keyAndroid,
                @Nullable com.tellatec.smartglass.core.camera.CaptureRequest.Key<TII> keyTellatec,
                @NonNull Class<TE> type) {
            // Used by constants whose three types are equal, such as CONTROL_AE_MODE with Integer
            // on every side. With a non-null Tellatec key it registers in both maps.
            this(keyAndroid, keyTellatec, type, new KeyConverter.Identity());
        }

        /**
         * Tellatec-only key that takes its name and value type from the Tellatec key and registers
         * only in KEYS_TELLATEC.
         */
        private Key(@NonNull com.tellatec.smartglass.core.camera.CaptureRequest.Key<TII> keyTellatec) {
            // @NonNull is not checked at runtime, so a null key is rejected here before getName()
            // is called on it.
            if (keyTellatec == null) {
                throw new IllegalArgumentException("key parameter can't be null.");
            }
            mName = keyTellatec.getName();
            try {
                // The class comes from the Tellatec key itself, so TE is expected to equal the
                // Tellatec value type TII for keys built this way.
                mType = (Class<TE>) keyTellatec.getType();
            } catch (ClassCastException e) {
                throw new ImplementationException("Key error: type mismatch for key value types.",
                        e);
            }
            mDispatchKeyAndroid = null;
            mDispatchKeyTellatec = keyTellatec;
            mConvert = new KeyConverter.Identity<>();
            mUnlisted = false;

            // Unlike the four-argument constructor, this one never writes to KEYS_ANDROID.
            KEYS_TELLATEC.put(mName, this);
        }

        private Key(@Nullable android.hardware.camera2.CaptureRequest.Key<TIA> keyAndroid,
                @Nullable com.tellatec.smartglass.core.camera.CaptureRequest.Key<TII> keyTellatec,
                @NonNull Class<TE> type, @NonNull KeyConverter<TE, TIA, TII> convert) {
            // With neither key there is no name to take and nothing to dispatch to, so
            // construction fails at once.
            if (keyAndroid == null && keyTellatec == null) {
                throw new IllegalArgumentException("key parameters can't be both null.");
            }
            // When both keys are present the Android name wins, so getName() and the KEYS_TELLATEC
            // entry can use different names.
            mName = keyAndroid == null ? keyTellatec.getName() : keyAndroid.getName();
            mType = type;
            mDispatchKeyAndroid = keyAndroid;
            mDispatchKeyTellatec = keyTellatec;
            mConvert = convert;
            // Cleared here. setUnlisted is the only way to set it, and it runs after the key is
            // already registered.
            mUnlisted = false;

            // Each map is keyed by that side's own key name. For example, SENSOR_SENSITIVITY goes
            // into KEYS_ANDROID under the Android sensitivity name and into KEYS_TELLATEC under
            // the SENSOR_GAIN name, so both lookups return the same object. If two constants share
            // a name in one map, the one constructed later in textual order replaces the earlier
            // entry.
            if (mDispatchKeyAndroid != null) {
                KEYS_ANDROID.put(mDispatchKeyAndroid.getName(), this);
            }
            if (mDispatchKeyTellatec != null) {
                KEYS_TELLATEC.put(mDispatchKeyTellatec.getName(), this);
            }
        }

        @NonNull
        public String getName() {
            return mName;
        }

        @NonNull
        public KeyConverter<TE, TIA, TII> getConverter() {
            return mConvert;
        }

        @NonNull
        public Class<TE> getType() {
            return mType;
        }

        /**
         * True only for keys flagged through setUnlisted, which here means SCALER_ZOOM and
         * SCALER_OFFSET.
         */
        public boolean isUnlisted() {
            return mUnlisted;
        }

        @Nullable
        public android.hardware.camera2.CaptureRequest.Key<TIA> toAndroidKey() {
            // Null for the Tellatec-only constants, which are built with a null Android key.
            return mDispatchKeyAndroid;
        }

        @Nullable
        public com.tellatec.smartglass.core.camera.CaptureRequest.Key<TII> toTellatecKey() {
            // Null for Android-only constants, which are built through the two-argument
            // constructor or with an explicit null Tellatec key.
            return mDispatchKeyTellatec;
        }

        /**
         * Returns this so it can be chained onto new Key<>(...) in a static field initializer. The
         * key is already in KEYS_TELLATEC by then, and the map holds this same object, so lookups
         * through the map see the flag.
         */
        @NonNull
        private Key<TE, TIA, TII> setUnlisted() {
            mUnlisted = true;
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof Key)) return false;
            Key that = (Key) o;
            // Types, dispatch keys and converters are ignored. A key built from both the Android
            // and Tellatec CONTROL_AE_MODE equals any other key carrying the Android
            // CONTROL_AE_MODE name.
            return mName.equals(that.getName());
        }

        @Override
        public int hashCode() {
            // Hashes only the name, matching equals, so keys that compare equal also hash equally
            // in HashMap or HashSet.
            return mName.hashCode();
        }

        @Override
        @NonNull
        public String toString() {
            // Uses getName(), so SENSOR_SENSITIVITY prints the Android sensitivity name, not the
            // gain key's name.
            return "CaptureRequest.Key(" + getName() + ")";
        }
    }

    /**
     * Android-only constants like this one use the two-argument constructor: identity converter,
     * no Tellatec key, and an entry in KEYS_ANDROID only.
     */
    public static final Key<Boolean, Boolean, Boolean> BLACK_LEVEL_LOCK =
            new Key<>(android.hardware.camera2.CaptureRequest.BLACK_LEVEL_LOCK, Boolean.class);
    public static final Key<Integer, Integer, Integer> COLOR_CORRECTION_ABERRATION_MODE =
            new Key<>(android.hardware.camera2.CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE,
                    Integer.class);
    /**
     * No Tellatec counterpart. The converter maps between the support RggbChannelVector and the
     * platform class.
     */
    public static final Key<RggbChannelVector, android.hardware.camera2.params.RggbChannelVector,
            RggbChannelVector> COLOR_CORRECTION_GAINS =
            new Key<>(android.hardware.camera2.CaptureRequest.COLOR_CORRECTION_GAINS,
                    null, RggbChannelVector.class, new KeyConverter.RggbChannelVectorConverter());
    public static final Key<Integer, Integer, Integer> COLOR_CORRECTION_MODE =
            new Key<>(android.hardware.camera2.CaptureRequest.COLOR_CORRECTION_MODE, Integer.class);
    public static final Key<ColorSpaceTransform, android.hardware.camera2.params.ColorSpaceTransform,
            ColorSpaceTransform> COLOR_CORRECTION_TRANSFORM =
            new Key<>(android.hardware.camera2.CaptureRequest.COLOR_CORRECTION_TRANSFORM,
                    null, ColorSpaceTransform.class,
                    new KeyConverter.ColorSpaceTransformConverter());
    public static final Key<Integer, Integer, Integer> CONTROL_AE_ANTIBANDING_MODE =
            new Key<>(android.hardware.camera2.CaptureRequest.CONTROL_AE_ANTIBANDING_MODE,
                    Integer.class);
    public static final Key<Integer, Integer, Integer> CONTROL_AE_EXPOSURE_COMPENSATION =
            new Key<>(android.hardware.camera2.CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                    Integer.class);
    public static final Key<Boolean, Boolean, Boolean> CONTROL_AE_LOCK =
            new Key<>(android.hardware.camera2.CaptureRequest.CONTROL_AE_LOCK, Boolean.class);
    /**
     * Has both dispatch keys with Integer on every side, so it is reachable through both name
     * lookups and uses an identity converter.
     */
    public static final Key<Integer, Integer, Integer> CONTROL_AE_MODE =
            new Key<>(android.hardware.camera2.CaptureRequest.CONTROL_AE_MODE,
                    com.tellatec.smartglass.core.camera.CaptureRequest.CONTROL_AE_MODE,
                    Integer.class);
    public static final Key<Integer, Integer, Integer> CONTROL_AE_PRECAPTURE_TRIGGER =
            new Key<>(android.hardware.camera2.CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    Integer.class);
    /**
     * ArrayConverter applies MeteringRectangleConverter to each element. The three classes given
     * are the element types for the caller, Android and Tellatec sides, in type-parameter order.
     * With a null Tellatec key, only the Android side has a dispatch target.
     */
    public static final Key<MeteringRectangle[], android.hardware.camera2.params.MeteringRectangle[],
            MeteringRectangle[]> CONTROL_AE_REGIONS =
            new Key<>(android.hardware.camera2.CaptureRequest.CONTROL_AE_REGIONS,
                    null, MeteringRectangle[].class,
                    new KeyConverter.ArrayConverter<>(
                            new KeyConverter.MeteringRectangleConverter(),
                            MeteringRectangle.class,
                            android.hardware.camera2.params.MeteringRectangle.class,
                            MeteringRectangle.class));
    /**
     * Java has no class literal for a parameterized type such as Range<Integer>, so the Class
     * value is taken from the mClass field of an anonymous Util.TypeHelp subclass.
     */
    public static final Key<Range<Integer>, Range<Integer>, Range<Integer>>
            CONTROL_AE_TARGET_FPS_RANGE =
            new Key<>(android.hardware.camera2.CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                    (new Util.TypeHelp<Range<Integer>>() {
                    }).mClass);
    public static final Key<Integer, Integer, Integer> CONTROL_AF_MODE =
            new Key<>(android.hardware.camera2.CaptureRequest.CONTROL_AF_MODE,
                    com.tellatec.smartglass.core.camera.CaptureRequest.CONTROL_AF_MODE,
                    Integer.class);
    /**
     * Same converter setup as CONTROL_AE_REGIONS, applied to the autofocus regions.
     */
    public static final Key<MeteringRectangle[], android.hardware.camera2.params.MeteringRectangle[],
            MeteringRectangle[]> CONTROL_AF_REGIONS =
            new Key<>(android.hardware.camera2.CaptureRequest.CONTROL_AF_REGIONS,
                    null, MeteringRectangle[].class,
                    new KeyConverter.ArrayConverter<>(
                            new KeyConverter.MeteringRectangleConverter(),
                            MeteringRectangle.class,
                            android.hardware.camera2.params.MeteringRectangle.class,
                            MeteringRectangle.class));
    /**
     * A dual key like CONTROL_AE_MODE, so it is found under both the Android and the Tellatec
     * trigger name.
     */
    public static final Key<Integer, Integer, Integer> CONTROL_AF_TRIGGER =
            new Key<>(android.hardware.camera2.CaptureRequest.CONTROL_AF_TRIGGER,
                    com.tellatec.smartglass.core.camera.CaptureRequest.CONTROL_AF_TRIGGER,
                    Integer.class);
    public static final Key<Boolean, Boolean, Boolean> CONTROL_AWB_LOCK =
            new Key<>(android.hardware.camera2.CaptureRequest.CONTROL_AWB_LOCK, Boolean.class);
    public static final Key<Integer, Integer, Integer> CONTROL_AWB_MODE =
            new Key<>(android.hardware.camera2.CaptureRequest.CONTROL_AWB_MODE, Integer.class);
    /**
     * Same converter setup as CONTROL_AE_REGIONS, applied to the white-balance regions.
     */
    public static final Key<MeteringRectangle[], android.hardware.camera2.params.MeteringRectangle[],
            MeteringRectangle[]> CONTROL_AWB_REGIONS =
            new Key<>(android.hardware.camera2.CaptureRequest.CONTROL_AWB_REGIONS,
                    null, MeteringRectangle[].class,
                    new KeyConverter.ArrayConverter<>(
                            new KeyConverter.MeteringRectangleConverter(),
                            MeteringRectangle.class,
                            android.hardware.camera2.params.MeteringRectangle.class,
                            MeteringRectangle.class));
    public static final Key<Integer, Integer, Integer> CONTROL_CAPTURE_INTENT =
            new Key<>(android.hardware.camera2.CaptureRequest.CONTROL_CAPTURE_INTENT,
                    Integer.class);
    public static final Key<Integer, Integer, Integer> CONTROL_EFFECT_MODE =
            new Key<>(android.hardware.camera2.CaptureRequest.CONTROL_EFFECT_MODE, Integer.class);
    /**
     * This platform field is read only from the API level noted; below it the constant is null.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static final Key<Boolean, Boolean, Boolean> CONTROL_ENABLE_ZSL =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Key<Boolean, Boolean, Boolean>(
                    android.hardware.camera2.CaptureRequest.CONTROL_ENABLE_ZSL, Boolean.class)
            : null;
    public static final Key<Integer, Integer, Integer> CONTROL_MODE =
            new Key<>(android.hardware.camera2.CaptureRequest.CONTROL_MODE, Integer.class);
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static final Key<Integer, Integer, Integer> CONTROL_POST_RAW_SENSITIVITY_BOOST =
            new Key<>(android.hardware.camera2.CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST,
                    Integer.class);
    public static final Key<Integer, Integer, Integer> CONTROL_SCENE_MODE =
            new Key<>(android.hardware.camera2.CaptureRequest.CONTROL_SCENE_MODE, Integer.class);
    public static final Key<Integer, Integer, Integer> CONTROL_VIDEO_STABILIZATION_MODE =
            new Key<>(android.hardware.camera2.CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                    Integer.class);
    public static final Key<Integer, Integer, Integer> EDGE_MODE =
            new Key<>(android.hardware.camera2.CaptureRequest.EDGE_MODE, Integer.class);
    public static final Key<Integer, Integer, Integer> FLASH_MODE =
            new Key<>(android.hardware.camera2.CaptureRequest.FLASH_MODE, Integer.class);
    public static final Key<Integer, Integer, Integer> HOT_PIXEL_MODE =
            new Key<>(android.hardware.camera2.CaptureRequest.HOT_PIXEL_MODE, Integer.class);
    /**
     * Location is the type on every side and there is no Tellatec key, so this key uses the
     * identity converter.
     */
    public static final Key<Location, Location, Location> JPEG_GPS_LOCATION =
            new Key<>(android.hardware.camera2.CaptureRequest.JPEG_GPS_LOCATION, Location.class);
    public static final Key<Integer, Integer, Integer> JPEG_ORIENTATION =
            new Key<>(android.hardware.camera2.CaptureRequest.JPEG_ORIENTATION, Integer.class);
    public static final Key<Byte, Byte, Byte> JPEG_QUALITY =
            new Key<>(android.hardware.camera2.CaptureRequest.JPEG_QUALITY, Byte.class);
    public static final Key<Byte, Byte, Byte> JPEG_THUMBNAIL_QUALITY =
            new Key<>(android.hardware.camera2.CaptureRequest.JPEG_THUMBNAIL_QUALITY, Byte.class);
    public static final Key<Size, Size, Size> JPEG_THUMBNAIL_SIZE =
            new Key<>(android.hardware.camera2.CaptureRequest.JPEG_THUMBNAIL_SIZE, Size.class);
    public static final Key<Float, Float, Float> LENS_APERTURE =
            new Key<>(android.hardware.camera2.CaptureRequest.LENS_APERTURE, Float.class);
    public static final Key<Float, Float, Float> LENS_FILTER_DENSITY =
            new Key<>(android.hardware.camera2.CaptureRequest.LENS_FILTER_DENSITY, Float.class);
    public static final Key<Float, Float, Float> LENS_FOCAL_LENGTH =
            new Key<>(android.hardware.camera2.CaptureRequest.LENS_FOCAL_LENGTH, Float.class);
    /**
     * Float on every side with both dispatch keys, so it registers in both maps with identity
     * conversion.
     */
    public static final Key<Float, Float, Float> LENS_FOCUS_DISTANCE =
            new Key<>(android.hardware.camera2.CaptureRequest.LENS_FOCUS_DISTANCE,
                    com.tellatec.smartglass.core.camera.CaptureRequest.LENS_FOCUS_DISTANCE,
                    Float.class);
    public static final Key<Integer, Integer, Integer> LENS_OPTICAL_STABILIZATION_MODE =
            new Key<>(android.hardware.camera2.CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                    Integer.class);
    public static final Key<Integer, Integer, Integer> NOISE_REDUCTION_MODE =
            new Key<>(android.hardware.camera2.CaptureRequest.NOISE_REDUCTION_MODE, Integer.class);
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static final Key<Float, Float, Float> REPROCESS_EFFECTIVE_EXPOSURE_FACTOR =
            new Key<>(android.hardware.camera2.CaptureRequest.REPROCESS_EFFECTIVE_EXPOSURE_FACTOR,
                    Float.class);
    /**
     * The Tellatec value type is Pair<Float, Point>, but no Tellatec key is given. Only the
     * Android dispatch goes through RectZoomOffsetConverter.
     */
    public static final Key<Rect, Rect, Pair<Float, Point>> SCALER_CROP_REGION =
            new Key<>(android.hardware.camera2.CaptureRequest.SCALER_CROP_REGION,
                    null, Rect.class, new KeyConverter.RectZoomOffsetConverter());
    /**
     * This key and SENSOR_FRAME_DURATION below are Long on every side and registered in both maps.
     */
    public static final Key<Long, Long, Long> SENSOR_EXPOSURE_TIME =
            new Key<>(android.hardware.camera2.CaptureRequest.SENSOR_EXPOSURE_TIME,
                    com.tellatec.smartglass.core.camera.CaptureRequest.SENSOR_EXPOSURE_TIME,
                    Long.class);
    public static final Key<Long, Long, Long> SENSOR_FRAME_DURATION =
            new Key<>(android.hardware.camera2.CaptureRequest.SENSOR_FRAME_DURATION,
                    com.tellatec.smartglass.core.camera.CaptureRequest.SENSOR_FRAME_DURATION,
                    Long.class);
    /**
     * The Android side uses an integer sensitivity while the Tellatec side uses the float
     * SENSOR_GAIN, so values go through SensorSensitivityGainConverter. The key is named after the
     * Android key but stored in KEYS_TELLATEC under the gain key's name.
     */
    public static final Key<Integer, Integer, Float> SENSOR_SENSITIVITY =
            new Key<>(android.hardware.camera2.CaptureRequest.SENSOR_SENSITIVITY,
                    com.tellatec.smartglass.core.camera.CaptureRequest.SENSOR_GAIN, Integer.class,
                    new KeyConverter.SensorSensitivityGainConverter());
    /**
     * int[].class is a valid class literal, unlike Range<Integer> above, so no TypeHelp is needed
     * here.
     */
    public static final Key<int[], int[], int[]> SENSOR_TEST_PATTERN_DATA =
            new Key<>(android.hardware.camera2.CaptureRequest.SENSOR_TEST_PATTERN_DATA, int[].class);
    public static final Key<Integer, Integer, Integer> SENSOR_TEST_PATTERN_MODE =
            new Key<>(android.hardware.camera2.CaptureRequest.SENSOR_TEST_PATTERN_MODE,
                    Integer.class);
    public static final Key<Integer, Integer, Integer> SHADING_MODE =
            new Key<>(android.hardware.camera2.CaptureRequest.SHADING_MODE, Integer.class);
    public static final Key<Integer, Integer, Integer> STATISTICS_FACE_DETECT_MODE =
            new Key<>(android.hardware.camera2.CaptureRequest.STATISTICS_FACE_DETECT_MODE,
                    Integer.class);
    public static final Key<Boolean, Boolean, Boolean> STATISTICS_HOT_PIXEL_MAP_MODE =
            new Key<>(android.hardware.camera2.CaptureRequest.STATISTICS_HOT_PIXEL_MAP_MODE,
                    Boolean.class);
    public static final Key<Integer, Integer, Integer> STATISTICS_LENS_SHADING_MAP_MODE =
            new Key<>(android.hardware.camera2.CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE,
                    Integer.class);
    /**
     * TonemapCurveConverter maps between the support TonemapCurve and the platform TonemapCurve.
     * Like COLOR_CORRECTION_GAINS, this key has no Tellatec counterpart.
     */
    public static final Key<TonemapCurve, android.hardware.camera2.params.TonemapCurve,
            TonemapCurve> TONEMAP_CURVE =
            new Key<>(android.hardware.camera2.CaptureRequest.TONEMAP_CURVE,
                    null, TonemapCurve.class, new KeyConverter.TonemapCurveConverter());
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static final Key<Float, Float, Float> TONEMAP_GAMMA =
            new Key<>(android.hardware.camera2.CaptureRequest.TONEMAP_GAMMA, Float.class);
    public static final Key<Integer, Integer, Integer> TONEMAP_MODE =
            new Key<>(android.hardware.camera2.CaptureRequest.TONEMAP_MODE, Integer.class);
    /**
     * Last of the Android-side constants. The Tellatec-only constants below use the four-argument
     * constructor with a null Android key, so they appear only in KEYS_TELLATEC and return null
     * from toAndroidKey.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static final Key<Integer, Integer, Integer> TONEMAP_PRESET_CURVE =
            new Key<>(android.hardware.camera2.CaptureRequest.TONEMAP_PRESET_CURVE, Integer.class);

    // Tellatec-only keys

    public static final Key<Integer, Integer, Integer> FORMAT =
            new Key<>(null, com.tellatec.smartglass.core.camera.CaptureRequest.FORMAT,
                    Integer.class, new KeyConverter.InputFormatConverter());

    /**
     * Tellatec-only and marked unlisted. Its Android value type is Rect, converted by
     * ZoomRectConverter, and with no Android key it appears only in KEYS_TELLATEC.
     */
    public static final Key<Float, Rect, Float> SCALER_ZOOM =
            new Key<>(null, com.tellatec.smartglass.core.camera.CaptureRequest.SCALER_ZOOM,
                    Float.class, new KeyConverter.ZoomRectConverter())
                    .setUnlisted();
    /**
     * Tellatec-only and unlisted. It pairs a Point offset with a Rect on the Android side through
     * OffsetRectConverter.
     */
    public static final Key<Point, Rect, Point> SCALER_OFFSET =
            new Key<>(null, com.tellatec.smartglass.core.camera.CaptureRequest.SCALER_OFFSET,
                    Point.class, new KeyConverter.OffsetRectConverter())
                    .setUnlisted();
}
