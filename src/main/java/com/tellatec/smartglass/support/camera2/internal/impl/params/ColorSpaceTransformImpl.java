/*
 * Wraps a platform camera2 ColorSpaceTransform as the library's ColorSpaceTransform. It is built
 * either from an existing platform object via fromAndroid, or from raw int or Rational elements
 * passed to the platform constructor. Every query, copy, equality and hash call is forwarded to
 * that one wrapped transform, and toAndroid returns the wrapped instance itself.
 */
package com.tellatec.smartglass.support.camera2.internal.impl.params;

import android.util.Rational;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.params.ColorSpaceTransform;

@RequiresApi(21)
public final class ColorSpaceTransformImpl extends ColorSpaceTransform {
	/**
	 * Wrapped platform transform, fixed at construction. No null check is made for it, so a null
	 * passed to fromAndroid surfaces as a NullPointerException on the first forwarded call.
	 */
	private final android.hardware.camera2.params.ColorSpaceTransform mTransform;

	private ColorSpaceTransformImpl(android.hardware.camera2.params.ColorSpaceTransform transform) {
		mTransform = transform;
	}

	/**
	 * Any check on the element array is done by the platform constructor, and its exceptions
	 * propagate unchanged through this constructor.
	 */
	public ColorSpaceTransformImpl(int[] elements) {
		this(new android.hardware.camera2.params.ColorSpaceTransform(elements));
	}

	public ColorSpaceTransformImpl(Rational[] elements) {
		this(new android.hardware.camera2.params.ColorSpaceTransform(elements));
	}

	@NonNull
	public static ColorSpaceTransform fromAndroid(@NonNull android.hardware.camera2.params.ColorSpaceTransform transform) {
		return new ColorSpaceTransformImpl(transform);
	}

	@NonNull
	public android.hardware.camera2.params.ColorSpaceTransform toAndroid() {
		return mTransform;
	}

	/**
	 * Equality requires the other object to be this wrapper type, then defers to the platform
	 * equals. hashCode below uses the same wrapped object, so the two stay consistent.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ColorSpaceTransformImpl))
			return false;
		return mTransform.equals(((ColorSpaceTransformImpl) o).mTransform);
	}

	@Override
	public int hashCode() {
		return mTransform.hashCode();
	}

	@Override
	public void copyElements(int[] destination, int offset) {
		mTransform.copyElements(destination, offset);
	}

	@Override
	public void copyElements(@NonNull Rational[] destination, int offset) {
		mTransform.copyElements(destination, offset);
	}

	@NonNull
	@Override
	public Rational getElement(int column, int row) {
		return mTransform.getElement(column, row);
	}

	@NonNull
	@Override
	public String toString() {
		return mTransform.toString();
	}
}
