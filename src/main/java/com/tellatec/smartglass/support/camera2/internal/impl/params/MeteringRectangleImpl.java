/*
 * Represents a weighted metering region as the library's MeteringRectangle by holding a platform
 * camera2 MeteringRectangle. The three public constructors pass coordinates, a point and a size,
 * or a Rect, each with a weight, to the platform constructor, which does the validation.
 * fromAndroid wraps an existing instance. Every getter, equals and hashCode forward to the wrapped
 * rectangle, and toAndroid hands it back unchanged.
 */
package com.tellatec.smartglass.support.camera2.internal.impl.params;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.params.MeteringRectangle;

@RequiresApi(21)
public final class MeteringRectangleImpl extends MeteringRectangle {
	private final android.hardware.camera2.params.MeteringRectangle mRect;

	public MeteringRectangleImpl(int x, int y, int width, int height, int meteringWeight) {
		this(new android.hardware.camera2.params.MeteringRectangle(x, y, width, height, meteringWeight));
	}

	public MeteringRectangleImpl(@NonNull Point xy, @NonNull Size dimensions, int meteringWeight) {
		this(new android.hardware.camera2.params.MeteringRectangle(xy, dimensions, meteringWeight));
	}

	public MeteringRectangleImpl(@NonNull Rect rect, int meteringWeight) {
		this(new android.hardware.camera2.params.MeteringRectangle(rect, meteringWeight));
	}

	/**
	 * Shared target of all constructors and of fromAndroid; it makes no null check of its own.
	 */
	private MeteringRectangleImpl(android.hardware.camera2.params.MeteringRectangle rect) {
		mRect = rect;
	}

	@NonNull
	public static MeteringRectangle fromAndroid(@NonNull android.hardware.camera2.params.MeteringRectangle rect) {
		return new MeteringRectangleImpl(rect);
	}

	@NonNull
	public android.hardware.camera2.params.MeteringRectangle toAndroid() {
		return mRect;
	}

	/**
	 * Typed overload: null gives false. A non-null argument is cast without a type check, so it
	 * must be a MeteringRectangleImpl or a ClassCastException is thrown.
	 */
	@Override
	public boolean equals(MeteringRectangle obj) {
		return (obj != null) && mRect.equals(((MeteringRectangleImpl) obj).mRect);
	}

	/**
	 * Object overload: anything that is not this wrapper type gives false; otherwise the wrapped
	 * rectangles are compared, consistent with hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MeteringRectangleImpl))
			return false;
		return mRect.equals(((MeteringRectangleImpl) obj).mRect);
	}

	@Override
	public int hashCode() {
		return mRect.hashCode();
	}

	@Override
	public int getHeight() {
		return mRect.getHeight();
	}

	@Override
	public int getMeteringWeight() {
		return mRect.getMeteringWeight();
	}

	/**
	 * The platform builds the Rect from x, y, width and height. For example, x 10, y 20, width 100
	 * and height 50 give a Rect from (10,20) to (110,70).
	 */
	@NonNull
	@Override
	public Rect getRect() {
		return mRect.getRect();
	}

	@NonNull
	@Override
	public Size getSize() {
		return mRect.getSize();
	}

	@NonNull
	@Override
	public Point getUpperLeftPoint() {
		return mRect.getUpperLeftPoint();
	}

	@Override
	public int getWidth() {
		return mRect.getWidth();
	}

	@Override
	public int getX() {
		return mRect.getX();
	}

	@Override
	public int getY() {
		return mRect.getY();
	}

	@NonNull
	@Override
	public String toString() {
		return mRect.toString();
	}
}
