/*
 * Wraps an Android Bundle so values can be stored and read by typed keys from the interaction-rule
 * and camera key classes, each of which supplies a name and a Class. Both directions go through
 * one dispatch on a Class: get picks the Bundle getter for the requested type, and put picks the
 * setter from the value's runtime class. Supported types are booleans, ints, longs, floats,
 * doubles, Strings, Parcelables and arrays of these; any other type throws
 * UnsupportedOperationException. Every key-object overload reduces to the String-named get or put.
 */
package com.tellatec.smartglass.core.internal;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellatec.smartglass.core.InteractionRule;
import com.tellatec.smartglass.core.camera.CameraCharacteristics;
import com.tellatec.smartglass.core.camera.CaptureRequest;
import com.tellatec.smartglass.core.camera.CaptureResult;
import com.tellatec.smartglass.core.internal.protocol.Bag;

import java.lang.reflect.Array;
import java.util.Set;

public class TypedBundle {

    @NonNull
    private final Bundle mBundle;

    public TypedBundle() {
        mBundle = new Bundle();
    }

    public TypedBundle(@NonNull Bag data, @NonNull Bag.Key dataKey) {
        // Uses the Bundle stored in the Bag itself, so puts through this wrapper change that Bag's
        // Bundle; if the entry is absent, a new empty Bundle is used.
        Bundle bundle = (Bundle) data.get(dataKey);
        mBundle = bundle == null ? new Bundle() : bundle;
    }

    public TypedBundle(TypedBundle original) {
        // Bundle's copy constructor copies the mappings into a new Bundle, so later puts or
        // removals on one side don't show on the other; the values themselves are shared.
        mBundle = new Bundle(original.getBundle());
    }

    @CheckResult
    @NonNull
    public Bundle getBundle() {
        // Returns the live Bundle, not a copy.
        return mBundle;
    }

    @CheckResult
    public boolean isEmpty() {
        return mBundle.isEmpty();
    }

    @CheckResult
    private boolean containsKey(@NonNull String key) {
        return mBundle.containsKey(key);
    }

    @CheckResult
    public <T> boolean containsKey(@NonNull InteractionRule.Key<T> key) {
        // Each key-class overload looks up by the key's name alone, so keys from different classes
        // with the same name see the same entry.
        return containsKey(key.getName());
    }

    @CheckResult
    public <T> boolean containsKey(@NonNull CameraCharacteristics.Key<T> key) {
        return containsKey(key.getName());
    }

    @CheckResult
    public <T> boolean containsKey(@NonNull CaptureRequest.Key<T> key) {
        return containsKey(key.getName());
    }

    @CheckResult
    public <T> boolean containsKey(@NonNull CaptureResult.Key<T> key) {
        return containsKey(key.getName());
    }

    @CheckResult
    @NonNull
    public Set<String> keySet() {
        return mBundle.keySet();
    }

    @SuppressWarnings("unchecked")
    @CheckResult
    @Nullable
    public <T> T get(@NonNull String key, @NonNull Class<T> type) {
        Object ret;

        // Checked first because the primitive getters return 0 or false for an absent key, which
        // could not be told apart from a stored value.
        if (!mBundle.containsKey(key))
            return null;
        // The requested type chooses the getter; if the stored value has another type, the Bundle
        // getter returns its default (0, false or null) instead of throwing.
        if (boolean.class == type || Boolean.class == type)
            ret = mBundle.getBoolean(key);
        else if (int.class == type || Integer.class == type)
            ret = mBundle.getInt(key);
        else if (long.class == type || Long.class == type)
            ret = mBundle.getLong(key);
        else if (float.class == type || Float.class == type)
            ret = mBundle.getFloat(key);
        else if (double.class == type || Double.class == type)
            ret = mBundle.getDouble(key);
        else if (String.class == type)
            ret = mBundle.getString(key);
        else if (Parcelable.class.isAssignableFrom(type))
            ret = mBundle.getParcelable(key);
        else if (type.isArray() && type.getComponentType() == boolean.class)
            ret = mBundle.getBooleanArray(key);
        else if (type.isArray() && type.getComponentType() == int.class)
            ret = mBundle.getIntArray(key);
        else if (type.isArray() && type.getComponentType() == long.class)
            ret = mBundle.getLongArray(key);
        else if (type.isArray() && type.getComponentType() == float.class)
            ret = mBundle.getFloatArray(key);
        else if (type.isArray() && type.getComponentType() == double.class)
            ret = mBundle.getDoubleArray(key);
        else if (type.isArray() && type.getComponentType() == String.class)
            ret = mBundle.getStringArray(key);
        else if (type.isArray() && type.getComponentType() != null &&
                Parcelable.class.isAssignableFrom(type.getComponentType())) {
            // getParcelableArray yields a Parcelable[], which cannot be cast to a narrower array
            // type such as Foo[], so its elements are copied into a new array of the requested
            // component type.
            Parcelable[] tmp = mBundle.getParcelableArray(key);
            if (tmp == null)
                ret = null;
            else {
                T[] tmp2 = (T[]) Array.newInstance(type.getComponentType(), tmp.length);
                // Throws ArrayStoreException if any element is not an instance of the requested
                // component type.
                System.arraycopy(tmp, 0, tmp2, 0, tmp.length);
                ret = tmp2;
            }
        } else
            throw new UnsupportedOperationException("Unsupported key type: " + type);
        // The unchecked cast matches because each branch used the getter for the requested type.
        return (T) ret;
    }

    @CheckResult
    @Nullable
    public <T> T get(@NonNull InteractionRule.Key<T> key) {
        return get(key.getName(), key.getType());
    }

    @CheckResult
    @NonNull
    public <T> T get(@NonNull InteractionRule.Key<T> key, @NonNull T def) {
        // def is returned both when the key is absent and when the getter yields null.
        T ret = get(key.getName(), key.getType());
        return ret == null ? def : ret;
    }

    @CheckResult
    @Nullable
    public <T> T get(@NonNull CameraCharacteristics.Key<T> key) {
        return get(key.getName(), key.getType());
    }

    @CheckResult
    @NonNull
    public <T> T get(@NonNull CameraCharacteristics.Key<T> key, @NonNull T def) {
        T ret = get(key.getName(), key.getType());
        return ret == null ? def : ret;
    }

    @CheckResult
    @Nullable
    public <T> T get(@NonNull CaptureRequest.Key<T> key) {
        return get(key.getName(), key.getType());
    }

    @CheckResult
    @NonNull
    public <T> T get(@NonNull CaptureRequest.Key<T> key, @NonNull T def) {
        T ret = get(key.getName(), key.getType());
        return ret == null ? def : ret;
    }

    @CheckResult
    @Nullable
    public <T> T get(@NonNull CaptureResult.Key<T> key) {
        return get(key.getName(), key.getType());
    }

    @CheckResult
    @NonNull
    public <T> T get(@NonNull CaptureResult.Key<T> key, @NonNull T def) {
        T ret = get(key.getName(), key.getType());
        return ret == null ? def : ret;
    }

    @SuppressWarnings("unchecked")
    public <T> void put(@NonNull String key, @Nullable T value) {
        // A null value deletes the key, so after put(key, null), get returns null and containsKey
        // returns false.
        if (value == null)
            mBundle.remove(key);
        else {
            // getClass returns the boxed class for a primitive passed here, so the wrapper
            // comparisons are the ones that match; e.g. put("x", 3) stores through putInt.
            Class<T> type = (Class<T>) value.getClass();
            // Mirrors the dispatch in get, so a value reads back when get is given the class it
            // was stored with.
            if (boolean.class == type || Boolean.class == type)
                mBundle.putBoolean(key, (Boolean) value);
            else if (int.class == type || Integer.class == type)
                mBundle.putInt(key, (Integer) value);
            else if (long.class == type || Long.class == type)
                mBundle.putLong(key, (Long) value);
            else if (float.class == type || Float.class == type)
                mBundle.putFloat(key, (Float) value);
            else if (double.class == type || Double.class == type)
                mBundle.putDouble(key, (Double) value);
            else if (String.class == type)
                mBundle.putString(key, (String) value);
            else if (Parcelable.class.isAssignableFrom(type))
                mBundle.putParcelable(key, (Parcelable) value);
            else if (type.isArray() && type.getComponentType() == boolean.class)
                mBundle.putBooleanArray(key, (boolean[]) value);
            else if (type.isArray() && type.getComponentType() == int.class)
                mBundle.putIntArray(key, (int[]) value);
            else if (type.isArray() && type.getComponentType() == long.class)
                mBundle.putLongArray(key, (long[]) value);
            else if (type.isArray() && type.getComponentType() == float.class)
                mBundle.putFloatArray(key, (float[]) value);
            else if (type.isArray() && type.getComponentType() == double.class)
                mBundle.putDoubleArray(key, (double[]) value);
            else if (type.isArray() && type.getComponentType() == String.class)
                mBundle.putStringArray(key, (String[]) value);
            else if (type.isArray() && type.getComponentType() != null &&
                    Parcelable.class.isAssignableFrom(type.getComponentType()))
                mBundle.putParcelableArray(key, (Parcelable[]) value);
            else
                throw new UnsupportedOperationException("Unsupported key type: " + type);
        }
    }

    /**
     * Only the key's name is used; the stored type comes from the value's runtime class, not from
     * the key.
     */
    public <T> void put(@NonNull InteractionRule.Key<T> key, @Nullable T value) {
        put(key.getName(), value);
    }

    public <T> void put(@NonNull CameraCharacteristics.Key<T> key, @Nullable T value) {
        put(key.getName(), value);
    }

    public <T> void put(@NonNull CaptureRequest.Key<T> key, @Nullable T value) {
        put(key.getName(), value);
    }

    public <T> void put(@NonNull CaptureResult.Key<T> key, @Nullable T value) {
        put(key.getName(), value);
    }
}
