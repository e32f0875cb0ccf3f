/*
 * Wraps a platform camera2 RggbChannelVector, four float gains for red, even green, odd green and
 * blue, as the library's RggbChannelVector. It is built from four floats through the platform
 * constructor, or from an existing platform vector via fromAndroid, which LensShadingMapImpl uses.
 * Every getter, copyTo, equals and hashCode forward to the wrapped vector, and toAndroid returns
 * it.
 */
package com.tellatec.smartglass.support.camera2.internal.impl.params;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.params.RggbChannelVector;

@RequiresApi(21)
public final class RggbChannelVectorImpl extends RggbChannelVector {
	private final android.hardware.camera2.params.RggbChannelVector mVector;

	/**
	 * The four values are passed through unchanged; any range check is left to the platform
	 * constructor.
	 */
	public RggbChannelVectorImpl(float red, float greenEven, float greenOdd, float blue) {
		this(new android.hardware.camera2.params.RggbChannelVector(red, greenEven, greenOdd, blue));
	}

	/**
	 * Both construction paths end here, and a null vector is rejected so mVector is never null.
	 */
	private RggbChannelVectorImpl(android.hardware.camera2.params.RggbChannelVector vector) {
		if (vector == null)
			throw new IllegalArgumentException("'vector' may not be 'null'.");
		mVector = vector;
	}

	@NonNull
	public static RggbChannelVector fromAndroid(@NonNull android.hardware.camera2.params.RggbChannelVector vector) {
		return new RggbChannelVectorImpl(vector);
	}

	@NonNull
	public android.hardware.camera2.params.RggbChannelVector toAndroid() {
		return mVector;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RggbChannelVectorImpl))
			return false;
		return mVector.equals(((RggbChannelVectorImpl) o).mVector);
	}

	@Override
	public int hashCode() {
		return mVector.hashCode();
	}

	/**
	 * Writes the four components in red, greenEven, greenOdd, blue order, starting at offset. The
	 * platform call checks that four slots fit.
	 */
	@Override
	public void copyTo(float[] destination, int offset) {
		mVector.copyTo(destination, offset);
	}

	@Override
	public float getBlue() {
		return mVector.getBlue();
	}

	/**
	 * colorChannel follows the same order as copyTo, 0 for red through 3 for blue; other values
	 * are rejected by the platform.
	 */
	@Override
	public float getComponent(int colorChannel) {
		return mVector.getComponent(colorChannel);
	}

	@Override
	public float getGreenEven() {
		return mVector.getGreenEven();
	}

	@Override
	public float getGreenOdd() {
		return mVector.getGreenOdd();
	}

	@Override
	public float getRed() {
		return mVector.getRed();
	}

	@NonNull
	@Override
	public String toString() {
		return mVector.toString();
	}
}
