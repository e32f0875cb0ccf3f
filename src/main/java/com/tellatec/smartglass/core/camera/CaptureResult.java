/*
 * Describes the outcome of one capture as a typed key-value map tied to the request that produced
 * it, along with a sequence id and a frame number. Subclasses supply the nullable lookups, and the
 * typed get with a default builds on them. Keys are named constants declared here, and the
 * implementations index them by name through reflection, so a public static Key field added here
 * becomes resolvable from incoming data.
 */
package com.tellatec.smartglass.core.camera;

import android.graphics.Point;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class CaptureResult {

    // Possible int values read through CONTROL_AF_STATE.
    public static final int CONTROL_AF_STATE_INACTIVE = 0;
    public static final int CONTROL_AF_STATE_PASSIVE_SCAN = 1;
    public static final int CONTROL_AF_STATE_PASSIVE_FOCUSED = 2;
    public static final int CONTROL_AF_STATE_ACTIVE_SCAN = 3;
    public static final int CONTROL_AF_STATE_FOCUSED_LOCKED = 4;
    public static final int CONTROL_AF_STATE_NOT_FOCUSED_LOCKED = 5;
    public static final int CONTROL_AF_STATE_PASSIVE_UNFOCUSED = 6;

    public static final Key<Long> SENSOR_TIMESTAMP = new Key<>("com.tellatec.smartglass.sensor.timestamp", long.class);
    public static final Key<Integer> CONTROL_AF_STATE = new Key<>("com.tellatec.smartglass.control.afState", int.class);
    public static final Key<Float> LENS_FOCUS_DISTANCE = new Key<>("com.tellatec.smartglass.lens.focusDistance", float.class);
    public static final Key<Float> COLOR_CORRECTION_GAIN_BLUE = new Key<>("com.tellatec.smartglass.color.correctionGainBlue", float.class);
    public static final Key<Float> COLOR_CORRECTION_GAIN_RED = new Key<>("com.tellatec.smartglass.color.correctionGainRed", float.class);
    public static final Key<Long> SENSOR_EXPOSURE_TIME = new Key<>("com.tellatec.smartglass.sensor.exposureTime", long.class);
    public static final Key<Float> SENSOR_GAIN = new Key<>("com.tellatec.smartglass.sensor.gain", float.class);
    // Being private, this constant cannot be read by reflective key indexing in other classes, so
    // it is skipped there.
    @Deprecated
    private static final Key<Integer> FLASH_MODE = new Key<>("com.tellatec.smartglass.flash.mode", int.class);
    @Deprecated
    private static final int FLASH_MODE_OFF = 0;
    @Deprecated
    private static final int FLASH_MODE_ON = 1;
    public static final Key<Point> LASER_POINT = new Key<>("com.tellatec.smartglass.laserPoint", Point.class);
    public static final Key<Point> LASER_POINT_OFFSET = new Key<>("com.tellatec.smartglass.laserPointOffset", Point.class);
    public static final Key<Barcode[]> POSTPROCESS_BARCODES = new Key<>("com.tellatec.smartglass.postprocess.barcodes", Barcode[].class);

    @CheckResult
    @NonNull
    public abstract CaptureRequest getRequest();

    @CheckResult
    public abstract int getSequenceId();

    @CheckResult
    public abstract long getFrameNumber();

    @CheckResult
    public abstract boolean containsKey(@NonNull Key<?> key);

    @CheckResult
    @NonNull
    public abstract List<Key<?>> getKeys();

    @CheckResult
    @Nullable
    public abstract <T> T get(@NonNull Key<T> key);

    // Falls back whenever the nullable get returns null, so an absent key and a key holding null
    // both yield defaultValue.
    @CheckResult
    @NonNull
    public <T> T get(@NonNull Key<T> key, @NonNull T defaultValue) {

        T value = get(key);
        return value != null ? value : defaultValue;
    }

    // Typed key whose identity for equals and hashCode is its name alone; the type is carried for
    // callers but ignored in comparisons. The private constructor means instances are only created
    // inside CaptureResult.
    public static final class Key<T> {

        @NonNull
        private final String mName;
        @NonNull
        private final Class<T> mType;

        private Key(@NonNull String name, @NonNull Class<T> type) {

            mName = name;
            mType = type;
        }

        @Override
        public boolean equals(Object obj) {

            // Two keys with the same name match even if their types differ.
            if (!(obj instanceof Key))
                return false;
            Key other = (Key) obj;
            return mName.equals(other.getName());
        }

        @NonNull
        public String getName() {

            return mName;
        }

        @NonNull
        public Class<T> getType() {

            return mType;
        }

        @Override
        public int hashCode() {

            return mName.hashCode();
        }

        @Override
        public String toString() {

            // For example, SENSOR_GAIN prints as
            // CaptureResult.Key(com.tellatec.smartglass.sensor.gain).
            return "CaptureResult.Key(" + getName() + ")";
        }
    }
}
