/*
 * Camera capabilities decoded from a protocol Bag: a TypedBundle of characteristic values, a
 * stream configuration table, and the request and result keys the camera reports. Reported key
 * names are resolved through the name indexes of CameraCaptureRequest and CameraCaptureResult, and
 * names they do not know are dropped. SCALER_STREAM_CONFIGURATION_MAP is not taken from the
 * bundle; containsKey, get and getKeys answer it from the StreamsInfo built in the constructor.
 */
package com.tellatec.smartglass.core.internal;

import android.graphics.Point;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellatec.smartglass.core.camera.CameraCharacteristics;
import com.tellatec.smartglass.core.camera.CaptureRequest;
import com.tellatec.smartglass.core.camera.CaptureResult;
import com.tellatec.smartglass.core.internal.protocol.Bag;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class CameraCharacteristicsImpl extends CameraCharacteristics {

    @NonNull
    private static final Map<String, Key<?>> KEYS = new HashMap<>();
    // Index the key constants declared on CameraCharacteristics by their name.
    static {
        // Indexes the static Key fields of CameraCharacteristics by name for getKeys; fields that
        // cannot be read from this class are skipped.
        for (Field f : CameraCharacteristics.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == Key.class) {
                try {
                    Key<?> key = (Key<?>) f.get(null);
                    KEYS.put(key.getName(), key);
                } catch (IllegalAccessException ignored) {
                }
            }
        }
    }

    @Nullable
    private static Key<?> getKeyByName(String name) {

        return KEYS.get(name);
    }

    @NonNull
    private final TypedBundle mBundle;
    @NonNull
    private final StreamsInfo mStreamsInfo;
    @NonNull
    private final List<CaptureRequest.Key<?>> mRequestKeys;
    @NonNull
    private final List<CaptureResult.Key<?>> mResultKeys;

    public CameraCharacteristicsImpl(@NonNull Bag b) {

        mBundle = new TypedBundle(b, Bag.Key.CAMERA_CHARACTERISTICS);
        mStreamsInfo = new StreamsInfo(b);
        // Keeps the bag's order of names; a name that is not a known CaptureRequest key constant
        // is skipped, so the list can be shorter than the bag's entries.
        List<String> list = b.getAll(Bag.Key.CAMERA_REQUEST_KEY);
        mRequestKeys = new ArrayList<>(list.size());
        for (String key : list) {
            CaptureRequest.Key<?> k = CameraCaptureRequest.getKeyByName(key);
            if (k != null)
                mRequestKeys.add(k);
        }
        // Result key names are resolved the same way, through the CaptureResult index.
        list = b.getAll(Bag.Key.CAMERA_RESULT_KEY);
        mResultKeys = new ArrayList<>(list.size());
        for (String key : list) {
            CaptureResult.Key<?> k = CameraCaptureResult.getKeyByName(key);
            if (k != null)
                mResultKeys.add(k);
        }
    }

    @Override
    public boolean containsKey(@NonNull Key<?> key) {

        // Always reported present, even when the bag carried no stream entries.
        if (key == SCALER_STREAM_CONFIGURATION_MAP)
            return true;

        return mBundle.containsKey(key);
    }

    @Nullable
    @Override
    public <T> T get(@NonNull Key<T> key) {

        if (key == SCALER_STREAM_CONFIGURATION_MAP)
            return (T) mStreamsInfo;

        return mBundle.get(key);
    }

    @NonNull
    @Override
    public List<CaptureRequest.Key<?>> getAvailableCaptureRequestKeys() {

        // This is a read-only view of a list that is only filled in the constructor.
        return Collections.unmodifiableList(mRequestKeys);
    }

    @NonNull
    @Override
    public List<CaptureResult.Key<?>> getAvailableCaptureResultKeys() {

        return Collections.unmodifiableList(mResultKeys);
    }

    @NonNull
    @Override
    public List<Key<?>> getKeys() {

        List<Key<?>> list = new ArrayList<>();

        for (String key : mBundle.keySet()) {
            Key<?> k = getKeyByName(key);
            if (k != null)
                list.add(k);
        }
        // Added last, after the bundle keys, and added unconditionally.
        list.add(SCALER_STREAM_CONFIGURATION_MAP);

        return Collections.unmodifiableList(list);
    }

    /**
     * Stream table keyed by format, where each format holds its sizes and their minimum frame
     * durations in bag order. The methods without a format argument use CAMERA_DEFAULT_FORMAT, or
     * -1 when the bag lacks it.
     */
    public static final class StreamsInfo extends CameraCharacteristics.StreamConfigurationMap {

        @NonNull
        private final SparseArray<List<FrameInfo>> mConfigs;
        private final int mDefaultFormat;

        public StreamsInfo(@NonNull Bag b) {

            mConfigs = new SparseArray<>();
            for (Bag ib : b.<Bag>getAll(Bag.Key.CAMERA_STREAM_INFO)) {
                Integer format = ib.get(Bag.Key.CAMERA_STREAM_FORMAT);
                Point size = ib.get(Bag.Key.CAMERA_STREAM_SIZE);
                Long duration = ib.get(Bag.Key.CAMERA_STREAM_MAX_RATE);
                // An entry missing its format, size or rate is skipped on its own rather than
                // failing the whole table.
                if (format == null || size == null || duration == null)
                    continue;
                // Creates the per-format list on first sight, so entries for the same format
                // accumulate in arrival order.
                List<FrameInfo> il = mConfigs.get(format);
                if (il == null) {
                    il = new ArrayList<>();
                    mConfigs.put(format, il);
                }
                il.add(new FrameInfo(size, duration));
            }
            mDefaultFormat = b.get(Bag.Key.CAMERA_DEFAULT_FORMAT, -1);
        }

        @NonNull
        @Override
        public int[] getFormats() {

            // Returns the format codes in ascending order; for example, configs added for 3, 1 and
            // 2 give [1, 2, 3].
            int[] formats = new int[mConfigs.size()];
            for (int i = 0, j = 0; i < mConfigs.size(); i++, j++)
                formats[j] = mConfigs.keyAt(i);
            Arrays.sort(formats);
            return formats;
        }

        @Override
        public boolean hasFormat(int format) {

            return mConfigs.indexOfKey(format) >= 0;
        }

        /**
         * Searches the format's sizes in insertion order and returns the first exact Point.equals
         * match; throws for an unknown format and for a size not listed under that format.
         */
        @Override
        public long getMinFrameDuration(int format, @NonNull Point size) {

            Objects.requireNonNull(size);
            List<FrameInfo> list = mConfigs.get(format);
            if (list == null)
                throw new IllegalArgumentException("unsupported format: " + format);
            for (FrameInfo info : list) {
                if (info.size.equals(size))
                    return info.minDuration;
            }
            throw new IllegalArgumentException("unsupported size: " + size);
        }

        /**
         * When the default fell back to -1, this throws "unsupported format: -1" unless -1 is
         * itself a configured format.
         */
        @Override
        public long getMinFrameDuration(@NonNull Point size) {

            return getMinFrameDuration(mDefaultFormat, size);
        }

        @NonNull
        @Override
        public Point[] getSizes() {

            return getSizes(mDefaultFormat);
        }

        /**
         * Returns new Point copies, so callers can modify them without touching the table; an
         * unknown format gives an empty array.
         */
        @NonNull
        @Override
        public Point[] getSizes(int format) {

            List<FrameInfo> list = mConfigs.get(format);
            if (list == null)
                return new Point[0];
            Point[] points = new Point[list.size()];
            int i = 0;
            for (FrameInfo info : list)
                points[i++] = new Point(info.size);
            return points;
        }

        /**
         * Pairs one size with the duration value read from CAMERA_STREAM_MAX_RATE for that entry.
         */
        public static class FrameInfo {

            @NonNull
            public final Point size;
            public final long minDuration;

            public FrameInfo(@NonNull Point size, long minDuration) {

                this.size = size;
                this.minDuration = minDuration;
            }
        }
    }
}
