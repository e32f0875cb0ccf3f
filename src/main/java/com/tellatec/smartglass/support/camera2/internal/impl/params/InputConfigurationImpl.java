/*
 * Holds the width, height and format of a reprocessing input stream as plain fields. A new
 * platform InputConfiguration is built from them on each toAndroid call, so unlike the other
 * wrappers no platform object is kept.
 */
package com.tellatec.smartglass.support.camera2.internal.impl.params;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.params.InputConfiguration;

@RequiresApi(23)
public final class InputConfigurationImpl extends InputConfiguration {
	private final int mWidth;
	private final int mHeight;
	private final int mFormat;

	/**
	 * Values are stored unchecked; any validation happens only when toAndroid passes them to the
	 * platform constructor.
	 */
	public InputConfigurationImpl(int width, int height, int format) {
		mWidth = width;
		mHeight = height;
		mFormat = format;
	}

	@NonNull
	public android.hardware.camera2.params.InputConfiguration toAndroid() {
		return new android.hardware.camera2.params.InputConfiguration(getWidth(), getHeight(), getFormat());
	}

	@Override
	public int getWidth() {
		return mWidth;
	}

	@Override
	public int getHeight() {
		return mHeight;
	}

	@Override
	public int getFormat() {
		return mFormat;
	}

	/**
	 * Accepts any InputConfiguration subtype and compares the three values field by field. Two
	 * separately built instances with equal values are therefore equal.
	 */
	@Override
	public boolean equals(@Nullable Object o) {
		if (!(o instanceof InputConfiguration))
			return false;
		InputConfiguration other = (InputConfiguration) o;
		return (other.getWidth() == mWidth) && (other.getHeight() == mHeight)
				&& (other.getFormat() == mFormat);
	}

	@NonNull
	@Override
	public String toString() {
		// For width 640, height 480 and format f, this gives "InputConfiguration(w:640, h:480,
		// format:f)", with f printed as a decimal integer.
		return String.format("InputConfiguration(w:%d, h:%d, format:%d)", mWidth, mHeight, mFormat);
	}
}
