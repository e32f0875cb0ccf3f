package com.dalvefen.sdk.barcode;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Four corner points of a barcode within the scanned image. Going top-left, top-right,
 * bottom-right, bottom-left traces the outline in one direction.
 */
public class Location implements Parcelable {
    public static final Parcelable.Creator<Location> CREATOR = null;

    /**
     * Corresponds to the top-left of the barcode.
     *
     * @return Top-left of the barcode.
     */
    public PointF getTopLeft() {
        throw new RuntimeException("stub");
    }

    /**
     * Corresponds to the top-right of the barcode.
     *
     * @return Top-right of the barcode.
     */
    public PointF getTopRight() {
        throw new RuntimeException("stub");
    }

    /**
     * Corresponds to the bottom-right of the barcode.
     *
     * @return bottom-right of the barcode.
     */
    public PointF getBottomRight() {
        throw new RuntimeException("stub");
    }

    /**
     * Corresponds to the bottom-left of the barcode.
     *
     * @return bottom-left of the barcode.
     */
    public PointF getBottomLeft() {
        throw new RuntimeException("stub");
    }

    @Override
    public int describeContents() {
        throw new RuntimeException("stub");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        throw new RuntimeException("stub");
    }
}
