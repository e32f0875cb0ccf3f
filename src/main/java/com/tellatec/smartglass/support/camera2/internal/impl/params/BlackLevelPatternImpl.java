/*
 * Wraps a platform camera2 BlackLevelPattern behind the library's own BlackLevelPattern type.
 * fromAndroid wraps an existing platform object, and toAndroid hands that same object back. The
 * offset queries, copyTo, equality and text all delegate to the wrapped pattern.
 */
package com.tellatec.smartglass.support.camera2.internal.impl.params;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.params.BlackLevelPattern;

@RequiresApi(21)
public final class BlackLevelPatternImpl extends BlackLevelPattern {
	/**
	 * Wrapped platform pattern, set once at construction and never null afterwards.
	 */
	private final android.hardware.camera2.params.BlackLevelPattern mPattern;

	/**
	 * Private, so instances come only from fromAndroid. A null pattern is rejected here with
	 * IllegalArgumentException instead of failing later on the first delegated call.
	 */
	private BlackLevelPatternImpl(android.hardware.camera2.params.BlackLevelPattern pattern) {
		if (pattern == null)
			throw new IllegalArgumentException("'pattern' may not be 'null'.");
		mPattern = pattern;
	}

	@NonNull
	public static BlackLevelPattern fromAndroid(@NonNull android.hardware.camera2.params.BlackLevelPattern pattern) {
		return new BlackLevelPatternImpl(pattern);
	}

	@NonNull
	public android.hardware.camera2.params.BlackLevelPattern toAndroid() {
		return mPattern;
	}

	/**
	 * Only another BlackLevelPatternImpl can be equal, compared by its wrapped pattern; any other
	 * BlackLevelPattern subclass gives false.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof BlackLevelPatternImpl)
			return mPattern.equals(((BlackLevelPatternImpl) o).mPattern);
		return false;
	}

	@Override
	public void copyTo(int[] destination, int offset) {
		mPattern.copyTo(destination, offset);
	}

	@Override
	public int getOffsetForIndex(int column, int row) {
		return mPattern.getOffsetForIndex(column, row);
	}

	@NonNull
	@Override
	public String toString() {
		return mPattern.toString();
	}
}
