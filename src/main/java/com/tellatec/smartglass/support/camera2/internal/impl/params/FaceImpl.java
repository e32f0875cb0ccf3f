/*
 * Adapts a platform camera2 Face to the library's Face type by holding it and forwarding every
 * getter, equals, hashCode and toString to it. fromAndroid is the way to create one, and toAndroid
 * returns the same wrapped face.
 */
package com.tellatec.smartglass.support.camera2.internal.impl.params;

import android.graphics.Point;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.params.Face;

@RequiresApi(21)
public final class FaceImpl extends Face {
	private final android.hardware.camera2.params.Face mFace;

	/**
	 * Rejects null up front with IllegalArgumentException, so mFace is never null and the
	 * forwarding methods need no checks of their own.
	 */
	private FaceImpl(android.hardware.camera2.params.Face face) {
		if (face == null)
			throw new IllegalArgumentException("'face' may not be 'null'.");
		mFace = face;
	}

	@NonNull
	public static Face fromAndroid(@NonNull android.hardware.camera2.params.Face face) {
		return new FaceImpl(face);
	}

	@NonNull
	public android.hardware.camera2.params.Face toAndroid() {
		return mFace;
	}

	@NonNull
	@Override
	public Rect getBounds() {
		return mFace.getBounds();
	}

	@Override
	public int getId() {
		return mFace.getId();
	}

	/**
	 * Landmark points are returned exactly as the platform face gives them, including null; the
	 * wrapper adds no copy or default.
	 */
	@Override
	public Point getLeftEyePosition() {
		return mFace.getLeftEyePosition();
	}

	@Override
	public Point getMouthPosition() {
		return mFace.getMouthPosition();
	}

	@Override
	public Point getRightEyePosition() {
		return mFace.getRightEyePosition();
	}

	@Override
	public int getScore() {
		return mFace.getScore();
	}

	/**
	 * Two wrappers are equal only when both are FaceImpl and their platform faces are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FaceImpl))
			return false;
		return mFace.equals(((FaceImpl) o).mFace);
	}

	@Override
	public int hashCode() {
		return mFace.hashCode();
	}

	@NonNull
	@Override
	public String toString() {
		return mFace.toString();
	}
}
