/*
 * Wraps a platform camera2 TonemapCurve, one list of input-output points per color channel, as the
 * library's TonemapCurve. It is built from three float arrays through the platform constructor, or
 * from an existing curve via fromAndroid. Point queries, copies, equals and hashCode all forward
 * to the one wrapped curve that toAndroid returns.
 */
package com.tellatec.smartglass.support.camera2.internal.impl.params;

import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.params.TonemapCurve;

@RequiresApi(21)
public final class TonemapCurveImpl extends TonemapCurve {
	private final android.hardware.camera2.params.TonemapCurve mCurve;

	/**
	 * No null check is made here, so a null passed to fromAndroid only fails when a forwarded
	 * method is called.
	 */
	private TonemapCurveImpl(android.hardware.camera2.params.TonemapCurve curve) {
		mCurve = curve;
	}

	/**
	 * Each array holds interleaved (in, out) pairs, so an array of 4 floats gives 2 points. The
	 * platform constructor checks the arrays.
	 */
	public TonemapCurveImpl(float[] red, float[] green, float[] blue) {
		this(new android.hardware.camera2.params.TonemapCurve(red, green, blue));
	}

	@NonNull
	public static TonemapCurve fromAndroid(@NonNull android.hardware.camera2.params.TonemapCurve curve) {
		return new TonemapCurveImpl(curve);
	}

	@NonNull
	public android.hardware.camera2.params.TonemapCurve toAndroid() {
		return mCurve;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TonemapCurveImpl))
			return false;
		return mCurve.equals(((TonemapCurveImpl) o).mCurve);
	}

	@Override
	public int hashCode() {
		return mCurve.hashCode();
	}

	@Override
	public void copyColorCurve(int colorChannel, float[] destination, int offset) {
		mCurve.copyColorCurve(colorChannel, destination, offset);
	}

	@NonNull
	@Override
	public PointF getPoint(int colorChannel, int index) {
		return mCurve.getPoint(colorChannel, index);
	}

	/**
	 * Counts points, not floats: a channel built from 6 floats reports 3.
	 */
	@Override
	public int getPointCount(int colorChannel) {
		return mCurve.getPointCount(colorChannel);
	}

	@NonNull
	@Override
	public String toString() {
		return mCurve.toString();
	}
}
