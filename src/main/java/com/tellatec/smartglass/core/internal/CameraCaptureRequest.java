/*
 * Capture request backed by a TypedBundle of settings, a list of target surfaces and an optional
 * tag. A Builder mutates one private instance, and build returns a copy, so requests already built
 * do not see later builder changes to targets or tag. getBag serializes the request for a session
 * by turning each target into its index in the session's surface list. getKeys maps stored names
 * back to the key constants indexed from CaptureRequest at class load.
 */
package com.tellatec.smartglass.core.internal;

import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellatec.smartglass.core.camera.CaptureRequest;
import com.tellatec.smartglass.core.internal.protocol.Bag;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CameraCaptureRequest extends CaptureRequest {

    @NonNull
    private static final Map<String, Key<?>> KEYS = new HashMap<>();
    // Index the key constants declared on CaptureRequest by their name.
    static {
        for (Field f : CaptureRequest.class.getDeclaredFields()) {
            // Only static fields whose declared type is exactly Key are indexed; a field that
            // cannot be read from this class throws IllegalAccessException and is skipped.
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == Key.class) {
                try {
                    Key<?> key = (Key<?>) f.get(null);
                    KEYS.put(key.getName(), key);
                } catch (IllegalAccessException ignored) {
                }
            }
        }
    }

    /**
     * Returns null for any name not declared as a readable CaptureRequest key constant.
     */
    @Nullable
    public static Key<?> getKeyByName(String name) {

        return KEYS.get(name);
    }

    @NonNull
    private final List<Surface> mTargets;
    @NonNull
    private final TypedBundle mBundle;
    @Nullable
    private Object mTag;

    private CameraCaptureRequest(@NonNull CameraCaptureRequest other) {

        mTargets = new ArrayList<>(other.mTargets);
        mBundle = new TypedBundle(other.mBundle);
        mTag = other.getTag();
    }

    /**
     * Starts with no targets and no tag; settings come from the bag's CAMERA_REQUEST_BUNDLE entry.
     */
    private CameraCaptureRequest(@NonNull Bag b) {

        mTargets = new ArrayList<>();
        mBundle = new TypedBundle(b, Bag.Key.CAMERA_REQUEST_BUNDLE);
        mTag = null;
    }

    private <T> void set(@NonNull Key<T> key, @Nullable T value) {

        mBundle.put(key, value);
    }

    @Override
    public boolean containsKey(@NonNull Key<?> key) {

        return mBundle.containsKey(key);
    }

    @Nullable
    @Override
    public <T> T get(@NonNull Key<T> key) {

        return mBundle.get(key);
    }

    /**
     * Throws if any target is missing from sessionSurfaces. Output ids follow target order: with
     * session surfaces [A, B, C] and targets [C, A], the bag gets CAMERA_OUTPUT_ID 2 then 0,
     * followed by the settings bundle.
     */
    @NonNull
    public Bag getBag(@NonNull List<Surface> sessionSurfaces) {

        Bag b = new Bag();
        for (Surface surface : mTargets) {
            int idx = sessionSurfaces.indexOf(surface);
            if (idx < 0)
                throw new IllegalArgumentException("Target is not configured as output of the capture session");
            b.append(Bag.Key.CAMERA_OUTPUT_ID, idx);
        }
        b.put(Bag.Key.CAMERA_REQUEST_BUNDLE, mBundle.getBundle());
        return b;
    }

    /**
     * Bundle entries whose names match no known key constant are left out, so the list can be
     * shorter than the bundle.
     */
    @NonNull
    @Override
    public List<Key<?>> getKeys() {

        List<Key<?>> list = new ArrayList<>();
        for (String key : mBundle.keySet()) {
            Key<?> k = getKeyByName(key);
            if (k != null)
                list.add(k);
        }
        return Collections.unmodifiableList(list);
    }

    @Nullable
    @Override
    public Object getTag() {

        return mTag;
    }

    public static final class Builder extends CaptureRequest.Builder {

        @NonNull
        private final CameraCaptureRequest mRequest;

        public Builder(@NonNull Bag bag) {

            mRequest = new CameraCaptureRequest(bag);
        }

        @Override
        public void addTarget(@NonNull Surface outputTarget) {

            // Ignores a surface that is already present, so each target appears once and yields a
            // single output id.
            if (!mRequest.mTargets.contains(outputTarget)) {
                mRequest.mTargets.add(outputTarget);
            }
        }

        @NonNull
        @Override
        public CameraCaptureRequest build() {

            // Copies rather than handing out mRequest, so the builder can keep being changed and
            // reused.
            return new CameraCaptureRequest(mRequest);
        }

        @Nullable
        @Override
        public <T> T get(@NonNull Key<T> key) {

            return mRequest.get(key);
        }

        @Override
        public void removeTarget(@NonNull Surface outputTarget) {

            mRequest.mTargets.remove(outputTarget);
        }

        @Override
        public <T> void set(@NonNull Key<T> key, @Nullable T value) {

            mRequest.set(key, value);
        }

        @Override
        public void setTag(@Nullable Object tag) {

            mRequest.mTag = tag;
        }
    }
}
