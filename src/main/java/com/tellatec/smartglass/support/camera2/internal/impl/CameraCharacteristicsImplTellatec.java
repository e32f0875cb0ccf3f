/*
 * Answers camera-characteristic queries for a Tellatec core camera through the support library's
 * CameraCharacteristics API. For get() and containsKey(), a key with a Tellatec counterpart is
 * read from the wrapped core object, and its raw value goes through the key's converter. A key
 * without a counterpart is answered from a static table of fixed defaults, except for the
 * sensitivity and exposure-time ranges, which are computed on request. getKeys() and the
 * capture-request and capture-result key lists translate core key names back into support keys by
 * name, skip unknown and unlisted ones, and add keys that the core object does not report.
 */
package com.tellatec.smartglass.support.camera2.internal.impl;

import android.graphics.Rect;
import android.os.Build;
import android.util.Range;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.CameraCharacteristics;
import com.tellatec.smartglass.support.camera2.CaptureRequest;
import com.tellatec.smartglass.support.camera2.CaptureResult;
import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public final class CameraCharacteristicsImplTellatec extends CameraCharacteristics {

    /**
     * Every key that has an Tellatec counterpart is answered from this wrapped object.
     */
    private final com.tellatec.smartglass.core.camera.CameraCharacteristics mCharsTellatec;

    /**
     * Fixed answers for keys with no Tellatec counterpart. They are used only when
     * key.toTellatecKey() is null.
     */
    private static final Map<CameraCharacteristics.Key<?, ?, ?>, Object> TELLATEC_DEFAULTS = new HashMap<>();

    static {
        // get() returns the array and Rect values in this table as they are, so every caller of a
        // given key receives the same instance.
        TELLATEC_DEFAULTS.put(COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES,
                new int[]{0});
        TELLATEC_DEFAULTS.put(CONTROL_AE_AVAILABLE_ANTIBANDING_MODES,
                new int[]{0});
        TELLATEC_DEFAULTS.put(CONTROL_AVAILABLE_EFFECTS,
                new int[]{0});
        TELLATEC_DEFAULTS.put(CONTROL_AVAILABLE_SCENE_MODES,
                new int[]{0});
        TELLATEC_DEFAULTS.put(CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES,
                new int[]{0});
        TELLATEC_DEFAULTS.put(CONTROL_AWB_AVAILABLE_MODES,
                new int[]{1});
        // get() casts each stored value to the key's value type, so the boxed type stored here
        // must match that key's type exactly.
        TELLATEC_DEFAULTS.put(CONTROL_MAX_REGIONS_AE, 0);
        TELLATEC_DEFAULTS.put(CONTROL_MAX_REGIONS_AF, 0);
        TELLATEC_DEFAULTS.put(CONTROL_MAX_REGIONS_AWB, 0);
        TELLATEC_DEFAULTS.put(INFO_SUPPORTED_HARDWARE_LEVEL,
                4698);
        TELLATEC_DEFAULTS.put(REQUEST_AVAILABLE_CAPABILITIES, new int[]{
                0,
                4698});
        TELLATEC_DEFAULTS.put(REQUEST_MAX_NUM_OUTPUT_PROC, 2);
        TELLATEC_DEFAULTS.put(REQUEST_MAX_NUM_OUTPUT_RAW, 1);
        // The byte cast makes this box to Byte rather than Integer; without it, a caller expecting
        // a Byte would hit a ClassCastException when using the result.
        TELLATEC_DEFAULTS.put(REQUEST_PIPELINE_MAX_DEPTH, (byte)4);
        TELLATEC_DEFAULTS.put(SCALER_CROPPING_TYPE,
                1);
        TELLATEC_DEFAULTS.put(SENSOR_INFO_TIMESTAMP_SOURCE,
                0);
        TELLATEC_DEFAULTS.put(SENSOR_ORIENTATION, 0);
        TELLATEC_DEFAULTS.put(STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES,
                new int[]{0});
        TELLATEC_DEFAULTS.put(STATISTICS_INFO_MAX_FACE_COUNT, 0);
        TELLATEC_DEFAULTS.put(SYNC_MAX_LATENCY,
                0);
        TELLATEC_DEFAULTS.put(LENS_INFO_FOCUS_DISTANCE_CALIBRATION,
                2);
        // This rectangle is fixed in the table and is not read from the core device.
        TELLATEC_DEFAULTS.put(SENSOR_INFO_ACTIVE_ARRAY_SIZE,
                new Rect(0, 0, 2592, 1944));
        // Minimum sensitivity; the maximum is derived from SENSOR_MAX_GAIN in get().
        TELLATEC_DEFAULTS.put(SENSOR_INFO_SENSITIVITY_RANGE,
                100);
        // These entries exist only on API 23 and up. Below that, such keys read as absent unless
        // they map to an Tellatec key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // containsKey() and getKeys() also draw on this table, so on older API levels these
            // keys are neither reported by getKeys() nor answered by get().
            TELLATEC_DEFAULTS.put(CONTROL_AE_LOCK_AVAILABLE, false);
            TELLATEC_DEFAULTS.put(CONTROL_AVAILABLE_MODES, new int[]{
                    0,
                    1});
            TELLATEC_DEFAULTS.put(CONTROL_AWB_LOCK_AVAILABLE, false);
            TELLATEC_DEFAULTS.put(LENS_FACING,
                    2);
            TELLATEC_DEFAULTS.put(SHADING_AVAILABLE_MODES,
                    new int[]{0});
        }
    }

    /**
     * The TELLATEC provider passed to the super constructor marks this object as belonging to the
     * Tellatec backend. The core object is stored only after the null check, and the field is
     * final, so later lookups always have it.
     */
    public CameraCharacteristicsImplTellatec(@NonNull com.tellatec.smartglass.core.camera.CameraCharacteristics characteristics) {
        super(ImplementationProvider.TELLATEC);
        if (characteristics == null)
            throw new IllegalArgumentException("Input characteristics may not be 'null'.");
        mCharsTellatec = characteristics;
    }

    @Override
    public boolean containsKey(@NonNull Key<?, ?, ?> key) {
        if (key == null) {
            throw new IllegalArgumentException("'key' may not be 'null'.");
        }
        // These two checks come before the counterpart test. The sensitivity range has only a
        // minimum in the table and the exposure-time range has no table entry, yet get() can
        // compute both, so they always read as present.
        if (key == SENSOR_INFO_SENSITIVITY_RANGE)
            return true;
        if (key == SENSOR_INFO_EXPOSURE_TIME_RANGE)
            return true;
        // A key without an Tellatec counterpart is present only if a default is registered for it.
        if (key.toTellatecKey() == null)
            return TELLATEC_DEFAULTS.containsKey(key);
        // For keys with a counterpart, the default table is never consulted; presence depends only
        // on the core object.
        return mCharsTellatec.containsKey(key.toTellatecKey());
    }

    /**
     * Returns null when a key has neither a counterpart nor a default. Every other value is either
     * converted from the core object or taken from the table or computations below.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    public <TE, TIA, TII> TE get(@NonNull Key<TE, TIA, TII> key) {
        if (key == null) {
            throw new IllegalArgumentException("'key' may not be 'null'.");
        }
        TE value = null;
        // The two computed range keys are handled only on this branch. If either ever maps to an
        // Tellatec key, it is read from the core instead.
        if (key.toTellatecKey() == null) {
            if (key == SENSOR_INFO_SENSITIVITY_RANGE) {
                // Worked example: with the stored minimum of 100 and SENSOR_MAX_GAIN returning
                // 8.0, max = (int)(100 * 8.0) = 800, giving Range(100, 800). The int cast
                // truncates fractional products. SENSOR_MAX_GAIN is resolved through this same
                // get(), so it must yield a non-null value, or the floatValue() call throws
                // NullPointerException.
                int min = (int) TELLATEC_DEFAULTS.get(SENSOR_INFO_SENSITIVITY_RANGE);
                int max = (int) (min * get(SENSOR_MAX_GAIN).floatValue());
                value = (TE) new Range(min, max);
            } else if (key == SENSOR_INFO_EXPOSURE_TIME_RANGE) {
                // There is no core value for this key, so the converter receives null as its raw
                // input and this object as context. Its result is returned unchanged.
                value = (TE) SENSOR_INFO_EXPOSURE_TIME_RANGE.getConverter()
                        .convertITellatecToE(null, this, null, null);
            } else if (TELLATEC_DEFAULTS.containsKey(key))
                value = (TE) TELLATEC_DEFAULTS.get(key);
        } else {
            // get() does not call containsKey() first, so the converter receives whatever the core
            // object returns for the key, even when the core holds no value for it.
            TII tii = mCharsTellatec.get(key.toTellatecKey());
            value = key.getConverter().convertITellatecToE(tii, this, null, null);
        }
        return value;
    }

    @NonNull
    @Override
    public List<CaptureRequest.Key<?, ?, ?>> getAvailableCaptureRequestKeys() {
        List<CaptureRequest.Key<?, ?, ?>> keys = new ArrayList<>();
        // Core keys are matched to support keys by name. Names with no support key, and keys
        // marked unlisted, are skipped.
        for (com.tellatec.smartglass.core.camera.CaptureRequest.Key<?> iKey : mCharsTellatec.getAvailableCaptureRequestKeys()) {
            CaptureRequest.Key<?, ?, ?> key = CaptureRequest.getKeyByTellatecName(iKey.getName());
            if (key == null)
                continue; // unknown Tellatec key
            if (!key.isUnlisted())
                keys.add(key);
        }
        // SCALER_CROP_REGION is added after the loop regardless of what the core lists.
        keys.add(CaptureRequest.SCALER_CROP_REGION);
        // Each call builds a new list and returns an unmodifiable view of it, so callers cannot
        // add or remove entries.
        return Collections.unmodifiableList(keys);
    }

    @NonNull
    @Override
    public List<CaptureResult.Key<?, ?, ?>> getAvailableCaptureResultKeys() {
        List<CaptureResult.Key<?, ?, ?>> keys = new ArrayList<>();
        // Uses the same name-mapping and filtering as the request-key list, but adds no extra key
        // after the loop.
        for (com.tellatec.smartglass.core.camera.CaptureResult.Key<?> iKey : mCharsTellatec.getAvailableCaptureResultKeys()) {
            CaptureResult.Key<?, ?, ?> key = CaptureResult.getKeyByTellatecName(iKey.getName());
            if (key == null)
                continue; // unknown Tellatec key
            if (!key.isUnlisted())
                keys.add(key);
        }
        return Collections.unmodifiableList(keys);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public List<Key<?, ?, ?>> getKeys() {
        List<Key<?, ?, ?>> keys = new ArrayList<>();
        // Order of the result: mapped core keys first, then table keys not already listed (in
        // HashMap iteration order, which is unspecified), then the two computed range keys if
        // still absent.
        for (com.tellatec.smartglass.core.camera.CameraCharacteristics.Key<?> iKey : mCharsTellatec.getKeys()) {
            Key<?, ?, ?> key = CameraCharacteristics.getKeyByTellatecName(iKey.getName());
            if (key == null)
                continue; // unknown Tellatec key
            if (!key.isUnlisted())
                keys.add(key);
        }
        for (Key<?, ?, ?> key : TELLATEC_DEFAULTS.keySet()) {
            if (!keys.contains(key))
                keys.add(key);
        }
        // Adding these keeps getKeys() consistent with containsKey(), which always reports both
        // range keys as present.
        if (!keys.contains(SENSOR_INFO_SENSITIVITY_RANGE))
            keys.add(SENSOR_INFO_SENSITIVITY_RANGE);
        if (!keys.contains(SENSOR_INFO_EXPOSURE_TIME_RANGE))
            keys.add(SENSOR_INFO_EXPOSURE_TIME_RANGE);
        return Collections.unmodifiableList(keys);
    }

}
