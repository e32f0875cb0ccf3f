/*
 * Converts camera metadata values among three representations: the exposed type, the android
 * camera type and the tellatec camera type. Each concrete nested converter implements one method
 * per direction. Most converters treat the tellatec value as the exposed value itself and do real
 * work only toward and from android, usually by checking for a known Impl class and calling its
 * toAndroid or static fromAndroid. The sensitivity, exposure time and crop rectangle converters
 * derive their results from camera characteristics instead of, or as well as, the passed value, so
 * those characteristics must hold the keys they read. ArrayConverter lifts any element converter
 * to arrays. ZoomRectConverter and OffsetRectConverter each take one half of the pair that
 * RectZoomOffsetConverter builds from a crop Rect.
 */
package com.tellatec.smartglass.support.camera2.internal;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Pair;
import android.util.Range;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.CameraCharacteristics;
import com.tellatec.smartglass.support.camera2.CaptureRequest;
import com.tellatec.smartglass.support.camera2.CaptureResult;
import com.tellatec.smartglass.support.camera2.internal.impl.params.BlackLevelPatternImpl;
import com.tellatec.smartglass.support.camera2.internal.impl.params.ColorSpaceTransformImpl;
import com.tellatec.smartglass.support.camera2.internal.impl.params.FaceImpl;
import com.tellatec.smartglass.support.camera2.internal.impl.params.LensShadingMapImpl;
import com.tellatec.smartglass.support.camera2.internal.impl.params.MeteringRectangleImpl;
import com.tellatec.smartglass.support.camera2.internal.impl.params.RggbChannelVectorImpl;
import com.tellatec.smartglass.support.camera2.internal.impl.params.StreamConfigurationMapImpl;
import com.tellatec.smartglass.support.camera2.internal.impl.params.TonemapCurveImpl;
import com.tellatec.smartglass.support.camera2.params.BlackLevelPattern;
import com.tellatec.smartglass.support.camera2.params.ColorSpaceTransform;
import com.tellatec.smartglass.support.camera2.params.Face;
import com.tellatec.smartglass.support.camera2.params.LensShadingMap;
import com.tellatec.smartglass.support.camera2.params.MeteringRectangle;
import com.tellatec.smartglass.support.camera2.params.RggbChannelVector;
import com.tellatec.smartglass.support.camera2.params.StreamConfigurationMap;
import com.tellatec.smartglass.support.camera2.params.TonemapCurve;

import java.lang.reflect.Array;

/**
 * Converts one metadata key between three types: TE is the exposed type, TIA the type used by the
 * android camera implementation, and TII the type used by the tellatec camera implementation. Each
 * direction also receives the characteristics, and the request and result when there are any, so a
 * converter can depend on other keys.
 */
@RequiresApi(21)
public abstract class KeyConverter<TE, TIA, TII> {
    /**
     * Converts an exposed camera metadata value to the value expected by the android camera
     * implementation.
     * Some converters require the exposed value to be of a known implementation type and
     * throw an exception otherwise.
     */
    public abstract TIA convertEtoIAndroid(TE value, @NonNull CameraCharacteristics characteristics,
                                           @Nullable CaptureRequest request, @Nullable CaptureResult result);

    /**
     * Converts an exposed camera metadata value to the value expected by the tellatec camera
     * implementation.
     * Some converters require the exposed value to be of a known implementation type and
     * throw an exception otherwise.
     */
    public abstract TII convertEtoITellatec(TE value, @NonNull CameraCharacteristics characteristics,
                                            @Nullable CaptureRequest request, @Nullable CaptureResult result);

    /**
     * Converts an android metadata value to an exposed camera metadata value.
     */
    public abstract TE convertIAndroidToE(TIA value, @NonNull CameraCharacteristics characteristics,
                                          @Nullable CaptureRequest request, @Nullable CaptureResult result);

    /**
     * Converts an tellatec metadata value to an exposed camera metadata value.
     */
    public abstract TE convertITellatecToE(TII value, @NonNull CameraCharacteristics characteristics,
                                           @Nullable CaptureRequest request, @Nullable CaptureResult result);


    /**
     * Returns the input unchanged in all four directions, for keys whose three types are the same
     * at runtime. The casts target erased type parameters, so nothing is checked here; a type
     * mismatch shows up as a ClassCastException only where a caller uses the value as its declared
     * type.
     */
    public static final class Identity<TE, TIA, TII> extends KeyConverter<TE, TIA, TII> {
        @SuppressWarnings("unchecked")
        @Override
        public TIA convertEtoIAndroid(TE value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            return (TIA) value;
        }

        @SuppressWarnings("unchecked")
        @Override
        public TII convertEtoITellatec(TE value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            return (TII) value;
        }

        @SuppressWarnings("unchecked")
        @Override
        public TE convertIAndroidToE(TIA value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            return (TE) value;
        }

        @SuppressWarnings("unchecked")
        @Override
        public TE convertITellatecToE(TII value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            return (TE) value;
        }
    }

    /**
     * Applies an element converter to each element of an array, keeping order and length, so a
     * converter for a single value also serves the array key of that type. A null array gives
     * null, and an empty array gives an empty array of the target component type. Null elements
     * are passed on to the element converter, and its own null handling decides the result.
     */
    public static final class ArrayConverter<TE, TIA, TII> extends KeyConverter<TE[], TIA[], TII[]> {
        /**
         * The element converter and the three Class objects are set once by the constructor. The
         * Class objects are needed because a generic array cannot be created with new, so each
         * direction must supply the runtime component type of its result.
         */
        private final KeyConverter<TE, TIA, TII> mConverter;
        private final Class<TE> mclassTE;
        private final Class<TIA> mclassTIA;
        private final Class<TII> mclassTII;

        public ArrayConverter(KeyConverter<TE, TIA, TII> converter, Class<TE> classE, Class<TIA> classIA, Class<TII> classII) {
            mConverter = converter;
            mclassTE = classE;
            mclassTIA = classIA;
            mclassTII = classII;
        }

        @SuppressWarnings("unchecked")
        @Override
        public TIA[] convertEtoIAndroid(TE[] value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            if (value == null)
                return null;
            // Array.newInstance creates an array whose runtime component type is the target class,
            // so the unchecked cast holds and callers can store the array as that type. For
            // example, two exposed elements with classIA set to Rect give a Rect[2] that the
            // element converter fills in order.
            TIA[] results = (TIA[]) Array.newInstance(mclassTIA, value.length);
            for (int i = 0; i < value.length; i++)
                results[i] = mConverter.convertEtoIAndroid(value[i], characteristics, request, result);
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        public TII[] convertEtoITellatec(TE[] value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            if (value == null)
                return null;
            TII[] results = (TII[]) Array.newInstance(mclassTII, value.length);
            for (int i = 0; i < value.length; i++)
                results[i] = mConverter.convertEtoITellatec(value[i], characteristics, request, result);
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        public TE[] convertIAndroidToE(TIA[] value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            if (value == null)
                return null;
            // Both directions toward the exposed type use mclassTE, so the result has the same
            // component type whichever implementation the array came from.
            TE[] results = (TE[]) Array.newInstance(mclassTE, value.length);
            for (int i = 0; i < value.length; i++)
                results[i] = mConverter.convertIAndroidToE(value[i], characteristics, request, result);
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        public TE[] convertITellatecToE(TII[] value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            if (value == null)
                return null;
            TE[] results = (TE[]) Array.newInstance(mclassTE, value.length);
            for (int i = 0; i < value.length; i++)
                results[i] = mConverter.convertITellatecToE(value[i], characteristics, request, result);
            return results;
        }
    }

    /**
     * Converts a sensitivity metadata value to a gain metadata value.
     * <p>
     * The conversion is: gainMultiplier = sensitivity / SENSOR_INFO_SENSITIVITY_RANGE.Lower
     */
    public static final class SensorSensitivityGainConverter extends KeyConverter<Integer, Integer, Float> {
        /**
         * The android side uses the same sensitivity number, so null and all other values pass
         * through unchanged; only the tellatec directions rescale.
         */
        @Override
        public Integer convertEtoIAndroid(Integer value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            return value;
        }

        @Override
        public Float convertEtoITellatec(Integer value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            // Null passes through as null here and in convertITellatecToE, before the
            // characteristics are read.
            if (value == null)
                return null;
            // The lower bound of the sensitivity range is the base for a gain of 1. If the
            // characteristics lack the range, the conversion throws IllegalStateException instead
            // of guessing a base.
            Range<Integer> sensitivityRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            if (sensitivityRange == null)
                throw new IllegalStateException("Can't convert sensitivity rating to sensor gain when the sensitivity range is unknown.");
            // The division is done in float, so fractions are kept: with a lower bound of 100, a
            // sensitivity of 400 gives gain 4.0 and 150 gives 1.5. A lower bound of 0 gives
            // Infinity or NaN rather than an exception.
            return (float) value / sensitivityRange.getLower();
        }

        @Override
        public Integer convertIAndroidToE(Integer value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            return value;
        }

        @Override
        public Integer convertITellatecToE(Float value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            if (value == null)
                return null;
            Range<Integer> sensitivityRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            if (sensitivityRange == null)
                throw new IllegalStateException("Can't convert sensitivity rating to sensor gain when the sensitivity range is unknown.");
            // The cast truncates toward zero, so the round trip is not always exact: with a lower
            // bound of 100, a gain of 2.555 gives 255.5 and then 255.
            return (int) (value * sensitivityRange.getLower());
        }
    }

    /**
     * Gain = isoRatingResult / isoRatingResult.Lower
     */
    public static final class SensorGainSensitivityConverter extends KeyConverter<Float, Range<Integer>, Float> {
        @Override
        public Range<Integer> convertEtoIAndroid(Float value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            // A null gain gives null without reading the characteristics.
            if (value == null)
                return null;
            Range<Integer> sensitivityRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            if (sensitivityRange == null)
                throw new IllegalStateException("Can't convert sensor gain to sensitivity rating when the sensitivity range is unknown.");
            // The range starts at the sensor's lowest sensitivity and ends at gain times that
            // value: with a lower bound of 100, a gain of 2.5 gives Range(100, 250). A gain below
            // 1 makes the upper bound smaller than the lower, and the Range constructor rejects
            // that with IllegalArgumentException.
            return new Range<>(sensitivityRange.getLower(), (int) (value * sensitivityRange.getLower()));
        }

        @Override
        public Float convertEtoITellatec(Float value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            // The tellatec side carries the gain multiplier directly, so both tellatec directions
            // pass it through.
            return value;
        }

        @Override
        public Float convertIAndroidToE(Range<Integer> value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            // Inverse of convertEtoIAndroid, using the range's own bounds instead of the
            // characteristics: Range(100, 250) gives 2.5. Only the ratio counts, so Range(200,
            // 500) also gives 2.5.
            return value == null ? null : (float) value.getUpper() / value.getLower();
        }

        @Override
        public Float convertITellatecToE(Float value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            return value;
        }
    }

    /**
     * Converting to an tellatec value is unsupported.
     * The exposed value is built from the min and max exposure time keys when read from tellatec.
     */
    public static final class SensorExposureTimeRangeConverter extends KeyConverter<Range<Long>, Range<Long>, Object> {
        @Override
        public Range<Long> convertEtoIAndroid(Range<Long> value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            // Android already holds a range of the same type, so both android directions pass it
            // through.
            return value;
        }

        @Override
        public Object convertEtoITellatec(Range<Long> value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            // This direction is unsupported: an exposure time range is never written to the
            // tellatec side.
            throw new ImplementationException("Converting exposure time range to an tellatec value is unsupported.");
        }

        @Override
        public Range<Long> convertIAndroidToE(Range<Long> value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            return value;
        }

        @Override
        public Range<Long> convertITellatecToE(Object value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            // The passed value is ignored, and the range is rebuilt from the two characteristics
            // keys on every call. If either key is absent, the Range constructor throws
            // NullPointerException; if the minimum exceeds the maximum, it throws
            // IllegalArgumentException.
            return new Range<>(characteristics.get(CameraCharacteristics.SENSOR_MIN_EXPOSURE_TIME), characteristics.get(CameraCharacteristics.SENSOR_MAX_EXPOSURE_TIME));
        }
    }

    /**
     * Reads the lower (getMin) or upper bound of the android exposure time range.
     * The android value is {@link CameraCharacteristics#SENSOR_INFO_EXPOSURE_TIME_RANGE}, or a range built
     * from the min and max exposure time keys when that key is missing.
     */
    public static final class SensorMinMaxExposureTimeConverter extends KeyConverter<Long, Range<Long>, Long> {
        /**
         * Set at construction: true makes convertIAndroidToE return the range's lower bound and
         * false its upper bound, so one class serves both the min and the max key.
         */
        private final boolean mGetMin;

        public SensorMinMaxExposureTimeConverter(boolean getMin) {
            mGetMin = getMin;
        }

        @Override
        public Range<Long> convertEtoIAndroid(Long value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            // The passed value is not used, so every call returns the same range from the
            // characteristics, for the min converter and the max converter alike. containsKey is
            // checked first, so the separate min and max keys are read only when the range key is
            // absent.
            CameraCharacteristics.Key<Range<Long>, Range<Long>, Object> key = CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE;
            if (characteristics.containsKey(key)) {
                return characteristics.get(key);
            } else {
                return new Range<>(characteristics.get(CameraCharacteristics.SENSOR_MIN_EXPOSURE_TIME),
                        characteristics.get(CameraCharacteristics.SENSOR_MAX_EXPOSURE_TIME));
            }
        }

        @Override
        public Long convertEtoITellatec(Long value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            return value;
        }

        @Override
        public Long convertIAndroidToE(Range<Long> value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            // A null range throws NullPointerException here. For example, a range of 1000 to
            // 500000000 gives 1000 when the converter was built with getMin true, and 500000000
            // otherwise.
            return mGetMin ? value.getLower() : value.getUpper();
        }

        @Override
        public Long convertITellatecToE(Long value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            return value;
        }
    }

    /**
     * Exposes the crop region as a zoom factor. Reading from android derives the zoom from the
     * crop Rect, writing a zoom to android throws UnsupportedOperationException, and the tellatec
     * side passes the factor unchanged.
     */
    public static final class ZoomRectConverter extends KeyConverter<Float, Rect, Float> {
        /**
         * RectZoomOffsetConverter has no fields, so this one static instance serves every call.
         */
        public static final RectZoomOffsetConverter converter = new RectZoomOffsetConverter();

        @Override
        public Rect convertEtoIAndroid(Float value, @NonNull CameraCharacteristics characteristics, @Nullable CaptureRequest request, @Nullable CaptureResult result) {
            throw new UnsupportedOperationException("converting zoom to cropping rect");
        }

        @Override
        public Float convertEtoITellatec(Float value, @NonNull CameraCharacteristics characteristics, @Nullable CaptureRequest request, @Nullable CaptureResult result) {
            return value;
        }

        @Override
        public Float convertIAndroidToE(Rect value, @NonNull CameraCharacteristics characteristics, @Nullable CaptureRequest request, @Nullable CaptureResult result) {
            // Only the zoom half of the pair is kept. A null Rect yields a pair of two nulls, so
            // this returns null instead of throwing.
            return converter.convertEtoITellatec(value, characteristics, request, result).first;
        }

        @Override
        public Float convertITellatecToE(Float value, @NonNull CameraCharacteristics characteristics, @Nullable CaptureRequest request, @Nullable CaptureResult result) {
            return value;
        }
    }

    /**
     * Counterpart of ZoomRectConverter for the offset of the crop center from the active array
     * center. Writing to android is unsupported here as well, and the tellatec side passes the
     * Point through.
     */
    public static final class OffsetRectConverter extends KeyConverter<Point, Rect, Point> {
        public static final RectZoomOffsetConverter converter = new RectZoomOffsetConverter();

        @Override
        public Rect convertEtoIAndroid(Point value, @NonNull CameraCharacteristics characteristics, @Nullable CaptureRequest request, @Nullable CaptureResult result) {
            throw new UnsupportedOperationException("converting offset to cropping rect");
        }

        @Override
        public Point convertEtoITellatec(Point value, @NonNull CameraCharacteristics characteristics, @Nullable CaptureRequest request, @Nullable CaptureResult result) {
            return value;
        }

        @Override
        public Point convertIAndroidToE(Rect value, @NonNull CameraCharacteristics characteristics, @Nullable CaptureRequest request, @Nullable CaptureResult result) {
            // Keeps only the offset half; as with the zoom, a null Rect gives null.
            return converter.convertEtoITellatec(value, characteristics, request, result).second;
        }

        @Override
        public Point convertITellatecToE(Point value, @NonNull CameraCharacteristics characteristics, @Nullable CaptureRequest request, @Nullable CaptureResult result) {
            return value;
        }
    }

    /**
     * Used by {@link ZoomRectConverter} and {@link OffsetRectConverter}.
     * <p>
     * Converts a cropping {@link android.graphics.Rect} to a zoom factor and an offset of its center
     * from the center of the active array, and back.
     */
    public static final class RectZoomOffsetConverter extends KeyConverter<Rect, Rect, Pair<Float, Point>> {
        @Override
        public Rect convertEtoIAndroid(Rect value, @NonNull CameraCharacteristics characteristics, @Nullable CaptureRequest request, @Nullable CaptureResult result) {
            // The exposed and android types are both Rect, so only the tellatec directions compute
            // anything.
            return value;
        }

        @Override
        public Pair<Float, Point> convertEtoITellatec(Rect value, @NonNull CameraCharacteristics characteristics, @Nullable CaptureRequest request, @Nullable CaptureResult result) {
            // A null Rect becomes a pair of two nulls rather than null. convertITellatecToE maps
            // that pair back to null, and the zoom and offset converters can read its fields
            // without a null check.
            if (value == null) {
                return new Pair<>(null, null);
            }
            // The active array size must be present. It is used without a check, so a missing key
            // throws NullPointerException on the next line.
            final Rect activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

            // Zoom is the ratio of active array size to crop size on each axis, and the two ratios
            // are averaged. With an active array of 0,0,4000,3000 and a crop of
            // 1000,750,3000,2250, both ratios are 2.0, so the zoom is 2.0. A crop of zero width or
            // height gives an infinite ratio, because the division is in float.
            float             zoomX = (float) activeArraySize.width() / value.width();
            float             zoomY = (float) activeArraySize.height() / value.height();
            // The offset is the crop center minus the active array center, using integer halves.
            // For the example, 1000 + 1000 - 2000 = 0 and 750 + 750 - 1500 = 0, so the offset is
            // (0, 0); the same crop moved 100 to the right gives (100, 0).
            Pair<Float,Point> rv    = new Pair<>((zoomX + zoomY) / 2, new Point(
                    value.left + value.width() / 2 - activeArraySize.centerX(),
                    value.top + value.height() / 2 - activeArraySize.centerY()
            ));
            return rv;
        }

        @Override
        public Rect convertIAndroidToE(Rect value, @NonNull CameraCharacteristics characteristics, @Nullable CaptureRequest request, @Nullable CaptureResult result) {
            return value;
        }

        @Override
        public Rect convertITellatecToE(Pair<Float, Point> value, @NonNull CameraCharacteristics characteristics, @Nullable CaptureRequest request, @Nullable CaptureResult result) {
            // Only a pair of two nulls maps to null. A null pair throws NullPointerException as
            // soon as its fields are read.
            if (value.first == null && value.second == null) {
                return null;
            }
            final Rect      activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // A missing half takes its neutral value, zoom 1 or offset (0, 0), so a pair that
            // holds only one of the two still yields a full crop.
            final Float     zoom            = value.first == null ? 1f : value.first;
            final Point     offset          = value.second == null ? new Point(0, 0) : value.second;
            // The crop size is the active size divided by the zoom and then truncated: 4000 x 3000
            // at zoom 2.0 gives 2000 x 1500, and at zoom 3.0 gives 1333 x 1000.
            final Size      crop            = new Size((int) (activeArraySize.width() / zoom),  (int) (activeArraySize.height() / zoom));
            // The top-left corner centres the crop on the active array and then shifts it by the
            // offset. With zoom 2.0 and offset (100, -50), x = 2000 - 1000 + 100 = 1100 and y =
            // 1500 - 750 - 50 = 700.
            final Point     pointTopLeft    = new Point(
                    activeArraySize.centerX() - crop.getWidth() / 2 + offset.x, //border to center
                    activeArraySize.centerY() - crop.getHeight() / 2 + offset.y
            );
            final Point     pointBottomRight= new Point(pointTopLeft.x + crop.getWidth(), pointTopLeft.y + crop.getHeight());
            // Only the right and bottom edges are clamped to the active array, so the example
            // gives Rect(1100, 700, 3100, 2200). An offset that pushes the corner past the left or
            // top edge is kept as computed. Clamping shrinks the crop, so converting the Rect back
            // can give a different zoom and offset.
            final Rect cropRect = new Rect(pointTopLeft.x, pointTopLeft.y,
                    Math.min(pointBottomRight.x, activeArraySize.right),
                    Math.min(pointBottomRight.y, activeArraySize.bottom));
            return cropRect;
        }
    }

    /**
     * Converts input format values between android image formats and tellatec format values.
     * Unknown values are passed through unchanged.
     */
    public static final class InputFormatConverter extends KeyConverter<Integer, Integer, Integer> {
        /**
         * Maps three android values to tellatec values and passes every other value unchanged.
         * Note that 8710 maps to 2 and 8714 maps to 1.
         */
        public static int toTellatec(int value) {
            // For example, toTellatec(256) gives 0, and fromTellatec(0) gives 256 again.
            switch (value) {
                case 256:
                    return 0;
                case 8710:
                    return 2;
                case 8714:
                    return 1;
                default:
                    return value;
            }
        }

        /**
         * Returns a new array and leaves the input unchanged. Each element is mapped with the
         * scalar toTellatec.
         */
        public static int[] toTellatec(int[] value) {
            // The array must not be null, because its length is read first; an empty array gives
            // an empty array.
            int[] rv = new int[value.length];
            for (int i = 0; i < value.length; i++) {
                rv[i] = toTellatec(value[i]);
            }
            return rv;
        }

        /**
         * This must stay the exact inverse of toTellatec. A new pair has to be added to both
         * switches.
         */
        public static int fromTellatec(int value) {
            switch (value) {
                case 0:
                    return 256;
                case 1:
                    return 8714;
                case 2:
                    return 8710;
                default:
                    return value;
            }
        }

        /**
         * Returns a new array and leaves the input unchanged. Each element is mapped with the
         * scalar fromTellatec.
         */
        public static int[] fromTellatec(int[] value) {
            // Same contract as the array form of toTellatec: a null array throws, and an empty
            // array gives an empty one.
            int[] rv = new int[value.length];
            for (int i = 0; i < value.length; i++) {
                rv[i] = fromTellatec(value[i]);
            }
            return rv;
        }

        @Override
        public Integer convertEtoIAndroid(Integer value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            // The exposed value is already the android format value, so both android directions
            // pass it through.
            return value;
        }

        @Override
        public Integer convertEtoITellatec(Integer value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            // The Integer is unboxed, so a null value throws a NullPointerException. An unmapped
            // android value of 0, 1 or 2 passes through unchanged but comes back as a different
            // value from fromTellatec, so the round trip is only exact for the other values.
            return toTellatec(value);
        }

        @Override
        public Integer convertIAndroidToE(Integer value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            return value;
        }

        @Override
        public Integer convertITellatecToE(Integer value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            // Unboxing makes a null value throw NullPointerException here too.
            return fromTellatec(value);
        }
    }

    /**
     * Converts between the android TonemapCurve type and the exposed TonemapCurve type.
     */
    public static final class TonemapCurveConverter extends KeyConverter<TonemapCurve, android.hardware.camera2.params.TonemapCurve, TonemapCurve> {

        @Override
        public android.hardware.camera2.params.TonemapCurve convertEtoIAndroid(TonemapCurve value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            // Null gives null before the implementation check, so a missing curve does not raise
            // IllegalArgumentException.
            if (value == null) {
                return null;
            }
            // Only TonemapCurveImpl can build the android object, so any other implementation of
            // the exposed type is rejected instead of converted.
            if (!(value instanceof TonemapCurveImpl)) {
                throw new IllegalArgumentException("Unknown TonemapCurve implementation.");
            }
            return ((TonemapCurveImpl) value).toAndroid();
        }

        @Override
        public TonemapCurve convertEtoITellatec(TonemapCurve value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            // The tellatec side uses the exposed type itself, so the value passes through without
            // the Impl check.
            return value;
        }

        @Override
        public TonemapCurve convertIAndroidToE(android.hardware.camera2.params.TonemapCurve value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            if (value == null) {
                return null;
            }
            // The android curve is wrapped through the Impl's factory; null was handled above and
            // never reaches it.
            return TonemapCurveImpl.fromAndroid(value);
        }

        @Override
        public TonemapCurve convertITellatecToE(TonemapCurve value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            return value;
        }
    }

    /**
     * Here the tellatec side has its own type, unlike most of the other converters. Both the
     * android and tellatec conversions go through StreamConfigurationMapImpl.
     */
    public static final class StreamConfigurationMapConverter extends KeyConverter<StreamConfigurationMap, android.hardware.camera2.params.StreamConfigurationMap, com.tellatec.smartglass.core.camera.CameraCharacteristics.StreamConfigurationMap> {
        @Override
        public android.hardware.camera2.params.StreamConfigurationMap convertEtoIAndroid(StreamConfigurationMap value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            // A null value fails the instanceof test, so this throws IllegalArgumentException
            // instead of returning null, unlike the converters that check for null first.
            if (!(value instanceof StreamConfigurationMapImpl)) {
                throw new IllegalArgumentException("Unknown StreamConfigurationMap implementation.");
            }

            return ((StreamConfigurationMapImpl) value).toAndroid();
        }

        @Override
        public com.tellatec.smartglass.core.camera.CameraCharacteristics.StreamConfigurationMap convertEtoITellatec(StreamConfigurationMap value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            if (!(value instanceof StreamConfigurationMapImpl)) {
                throw new IllegalArgumentException("Unknown StreamConfigurationMap implementation.");
            }

            // Same Impl check as the android direction, but the Impl builds the tellatec map
            // itself rather than passing the value through.
            return ((StreamConfigurationMapImpl) value).toTellatec();
        }

        @Override
        public StreamConfigurationMap convertIAndroidToE(android.hardware.camera2.params.StreamConfigurationMap value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            // The constructor overload is chosen by the argument's static type, so this call and
            // the one in convertITellatecToE reach different constructors. Neither direction
            // checks for null.
            return new StreamConfigurationMapImpl(value);
        }

        @Override
        public StreamConfigurationMap convertITellatecToE(com.tellatec.smartglass.core.camera.CameraCharacteristics.StreamConfigurationMap value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            return new StreamConfigurationMapImpl(value);
        }
    }

    /**
     * Converts between the android RggbChannelVector type and the exposed RggbChannelVector type.
     */
    public static final class RggbChannelVectorConverter extends KeyConverter<RggbChannelVector, android.hardware.camera2.params.RggbChannelVector, RggbChannelVector> {

        /**
         * Same pattern as the tonemap converter: null gives null, a value that is not the Impl
         * throws IllegalArgumentException, and the tellatec side passes the exposed value through.
         */
        @Override
        public android.hardware.camera2.params.RggbChannelVector convertEtoIAndroid(RggbChannelVector value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            if (value == null) {
                return null;
            }
            if (!(value instanceof RggbChannelVectorImpl)) {
                throw new IllegalArgumentException("Unknown RggbChannelVector implementation.");
            }
            return ((RggbChannelVectorImpl) value).toAndroid();
        }

        @Override
        public RggbChannelVector convertEtoITellatec(RggbChannelVector value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            return value;
        }

        @Override
        public RggbChannelVector convertIAndroidToE(android.hardware.camera2.params.RggbChannelVector value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            if (value == null) {
                return null;
            }
            // The Impl's factory builds the exposed vector; this and convertEtoIAndroid are the
            // only directions that change the type.
            return RggbChannelVectorImpl.fromAndroid(value);
        }

        @Override
        public RggbChannelVector convertITellatecToE(RggbChannelVector value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            return value;
        }
    }

    /**
     * Converts between the android MeteringRectangle type and the exposed MeteringRectangle type.
     * The tellatec value is the exposed value itself.
     */
    public static final class MeteringRectangleConverter extends KeyConverter<MeteringRectangle, android.hardware.camera2.params.MeteringRectangle, MeteringRectangle> {
        public MeteringRectangleConverter() {
        }

        @Override
        public android.hardware.camera2.params.MeteringRectangle convertEtoIAndroid(MeteringRectangle value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            if (value == null) {
                return null;
            }
            // Only MeteringRectangleImpl can produce the android rectangle; any other
            // implementation throws IllegalArgumentException.
            if (!(value instanceof MeteringRectangleImpl)) {
                throw new IllegalArgumentException("Unknown MeteringRectangle implementation.");
            }
            return ((MeteringRectangleImpl) value).toAndroid();
        }

        @Override
        public MeteringRectangle convertEtoITellatec(MeteringRectangle value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            return value;
        }

        @Override
        public MeteringRectangle convertIAndroidToE(android.hardware.camera2.params.MeteringRectangle value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            if (value == null) {
                return null;
            }
            // Both tellatec directions return the exposed rectangle as it is, so only this factory
            // and toAndroid do any conversion.
            return MeteringRectangleImpl.fromAndroid(value);
        }

        @Override
        public MeteringRectangle convertITellatecToE(MeteringRectangle value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            return value;
        }
    }

    /**
     * Converts between the android LensShadingMap and the exposed type through LensShadingMapImpl,
     * with null giving null in both android directions. The tellatec side uses the exposed type
     * directly.
     */
    public static final class LensShadingMapConverter extends KeyConverter<LensShadingMap, android.hardware.camera2.params.LensShadingMap, LensShadingMap> {
        @Override
        public android.hardware.camera2.params.LensShadingMap convertEtoIAndroid(LensShadingMap value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            if (value == null) {
                return null;
            }
            if (!(value instanceof LensShadingMapImpl)) {
                throw new IllegalArgumentException("Unknown LensShadingMap implementation.");
            }
            return ((LensShadingMapImpl) value).toAndroid();
        }

        @Override
        public LensShadingMap convertEtoITellatec(LensShadingMap value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            return value;
        }

        @Override
        public LensShadingMap convertIAndroidToE(android.hardware.camera2.params.LensShadingMap value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            if (value == null) {
                return null;
            }
            // The Impl's factory receives only non-null android maps, because of the check above.
            return LensShadingMapImpl.fromAndroid(value);
        }

        @Override
        public LensShadingMap convertITellatecToE(LensShadingMap value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            return value;
        }
    }

    /**
     * Converts faces between android and the exposed type through FaceImpl, with null giving null
     * in both android directions. The tellatec side uses the exposed value directly.
     */
    public static final class FaceConverter extends KeyConverter<Face, android.hardware.camera2.params.Face, Face> {
        @Override
        public Face convertEtoITellatec(Face value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            return value;
        }

        @Override
        public Face convertIAndroidToE(android.hardware.camera2.params.Face value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            if (value == null) {
                return null;
            }
            return FaceImpl.fromAndroid(value);
        }

        @Override
        public Face convertITellatecToE(Face value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            return value;
        }

        @Override
        public android.hardware.camera2.params.Face convertEtoIAndroid(Face value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            if (value == null) {
                return null;
            }
            // A face from any implementation other than FaceImpl cannot be converted and throws
            // IllegalArgumentException.
            if (!(value instanceof FaceImpl)) {
                throw new IllegalArgumentException("Unknown Face implementation.");
            }
            return ((FaceImpl) value).toAndroid();
        }
    }

    /**
     * Converts between the android ColorSpaceTransform and the exposed type through
     * ColorSpaceTransformImpl, with null giving null in both android directions. The tellatec side
     * uses the exposed value directly.
     */
    public static final class ColorSpaceTransformConverter extends KeyConverter<ColorSpaceTransform, android.hardware.camera2.params.ColorSpaceTransform, ColorSpaceTransform> {
        @Override
        public android.hardware.camera2.params.ColorSpaceTransform convertEtoIAndroid(ColorSpaceTransform value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            if (value == null) {
                return null;
            }
            if (!(value instanceof ColorSpaceTransformImpl)) {
                throw new IllegalArgumentException("Unknown ColorSpaceTransform implementation.");
            }
            return ((ColorSpaceTransformImpl) value).toAndroid();
        }

        @Override
        public ColorSpaceTransform convertEtoITellatec(ColorSpaceTransform value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            return value;
        }

        @Override
        public ColorSpaceTransform convertIAndroidToE(android.hardware.camera2.params.ColorSpaceTransform value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            if (value == null) {
                return null;
            }
            return ColorSpaceTransformImpl.fromAndroid(value);
        }

        @Override
        public ColorSpaceTransform convertITellatecToE(ColorSpaceTransform value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            return value;
        }
    }

    /**
     * Converts through BlackLevelPatternImpl with no null checks. A null exposed value fails the
     * instanceof test and throws IllegalArgumentException.
     */
    public static final class BlackLevelPatternConverter extends KeyConverter<BlackLevelPattern, android.hardware.camera2.params.BlackLevelPattern, BlackLevelPattern> {
        @Override
        public android.hardware.camera2.params.BlackLevelPattern convertEtoIAndroid(BlackLevelPattern value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            if (!(value instanceof BlackLevelPatternImpl)) {
                throw new IllegalArgumentException("Unknown BlackLevelPattern implementation.");
            }
            return ((BlackLevelPatternImpl) value).toAndroid();
        }

        @Override
        public BlackLevelPattern convertEtoITellatec(BlackLevelPattern value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            return value;
        }

        @Override
        public BlackLevelPattern convertIAndroidToE(android.hardware.camera2.params.BlackLevelPattern value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            // A null android value is passed to fromAndroid as it is, since this direction has no
            // null check.
            return BlackLevelPatternImpl.fromAndroid(value);
        }

        @Override
        public BlackLevelPattern convertITellatecToE(BlackLevelPattern value, CameraCharacteristics characteristics, CaptureRequest request, CaptureResult result) {
            return value;
        }
    }
}
