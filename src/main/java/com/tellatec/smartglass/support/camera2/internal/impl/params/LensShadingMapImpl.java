/*
 * Wraps a platform camera2 LensShadingMap, a grid of gains per color channel, for the library's
 * LensShadingMap type. Size queries, single gains and bulk copies are forwarded to the wrapped
 * map. getGainFactorVector rewraps the platform vector through RggbChannelVectorImpl, so callers
 * stay within library types. fromAndroid creates the wrapper, and toAndroid returns the same map.
 */
package com.tellatec.smartglass.support.camera2.internal.impl.params;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.params.LensShadingMap;
import com.tellatec.smartglass.support.camera2.params.RggbChannelVector;

@RequiresApi(21)
public final class LensShadingMapImpl extends LensShadingMap {
	private final android.hardware.camera2.params.LensShadingMap mMap;

	/**
	 * Null is refused here, so every forwarded call can assume mMap exists.
	 */
	private LensShadingMapImpl(android.hardware.camera2.params.LensShadingMap map) {
		if (map == null)
			throw new IllegalArgumentException("'map' may not be 'null'.");
		mMap = map;
	}

	@NonNull
	public static LensShadingMap fromAndroid(@NonNull android.hardware.camera2.params.LensShadingMap map) {
		return new LensShadingMapImpl(map);
	}

	@NonNull
	public android.hardware.camera2.params.LensShadingMap toAndroid() {
		return mMap;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LensShadingMapImpl))
			return false;
		return mMap.equals(((LensShadingMapImpl) o).mMap);
	}

	@Override
	public int hashCode() {
		return mMap.hashCode();
	}

	/**
	 * Copies all getGainFactorCount gain factors into destination, starting at offset. Bounds are
	 * checked by the platform call, so the destination must have that many slots after offset.
	 */
	@Override
	public void copyGainFactors(float[] destination, int offset) {
		mMap.copyGainFactors(destination, offset);
	}

	@Override
	public float getGainFactor(int colorChannel, int column, int row) {
		return mMap.getGainFactor(colorChannel, column, row);
	}

	@Override
	public int getGainFactorCount() {
		return mMap.getGainFactorCount();
	}

	/**
	 * Each call builds a fresh RggbChannelVectorImpl around the platform vector. Column and row
	 * are checked by the platform map.
	 */
	@NonNull
	@Override
	public RggbChannelVector getGainFactorVector(int column, int row) {
		return RggbChannelVectorImpl.fromAndroid(mMap.getGainFactorVector(column, row));
	}

	@Override
	public int getColumnCount() {
		return mMap.getColumnCount();
	}

	@Override
	public int getRowCount() {
		return mMap.getRowCount();
	}

	@NonNull
	@Override
	public String toString() {
		return mMap.toString();
	}
}
