/*
 * Thrown when a binder's interface descriptor differs from the expected one; it keeps the
 * descriptor received, which may be null.
 */
package com.tellatec.smartglass.core.internal.protocol;

import androidx.annotation.Nullable;

public class UnknownDescriptorException extends Exception {
	private final String mDescriptor;

	public UnknownDescriptorException(@Nullable String descriptor) {
		super("Unknown binder interface descriptor");
		mDescriptor = descriptor;
	}

	@Nullable
	public String getDescriptor() {
		return mDescriptor;
	}
}
