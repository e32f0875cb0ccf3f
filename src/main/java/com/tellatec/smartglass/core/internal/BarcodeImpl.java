/*
 * Barcode read from a protocol Bag. The value, raw bytes and format default to empty when missing,
 * and the points are every CAMERA_BARCODE_POINT entry in order; getBounds derives an axis-aligned
 * rectangle from those points.
 */
package com.tellatec.smartglass.core.internal;

import android.graphics.Point;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.tellatec.smartglass.core.camera.Barcode;
import com.tellatec.smartglass.core.internal.protocol.Bag;

public final class BarcodeImpl extends Barcode {

    @NonNull
    private final String mValue;
    @NonNull
    private final byte[] mData;
    @NonNull
    private final String mFormat;
    @NonNull
    private final Point[] mPoints;

    public BarcodeImpl(@NonNull Bag bag) {

        mValue = bag.get(Bag.Key.CAMERA_BARCODE_VALUE, "");
        mData = bag.get(Bag.Key.CAMERA_BARCODE_DATA, new byte[0]);
        mFormat = bag.get(Bag.Key.CAMERA_BARCODE_FORMAT, "");
        mPoints = bag.getAll(Bag.Key.CAMERA_BARCODE_POINT).toArray(new Point[0]);
    }

    /**
     * Takes the min and max of x and y over all points; for (10,5), (30,2) and (20,8) it sets left
     * 10, top 2, right 30, bottom 8. With no points the rect is emptied.
     */
    @Override
    public void getBounds(@NonNull Rect outRect) {

        final int N = mPoints.length;
        if (N > 0) {
            Point p = mPoints[0];
            int minX = p.x, maxX = p.x;
            int minY = p.y, maxY = p.y;
            for (int i = 1; i < N; i++) {
                p = mPoints[i];
                minX = minX >= p.x ? p.x : minX;
                maxX = maxX <= p.x ? p.x : maxX;
                minY = minY >= p.y ? p.y : minY;
                maxY = maxY <= p.y ? p.y : maxY;
            }
            outRect.set(minX, minY, maxX, maxY);
        } else {
            outRect.setEmpty();
        }
    }

    @NonNull
    @Override
    public String getFormat() {

        return mFormat;
    }

    @NonNull
    @Override
    public Point[] getPoints() {

        // Returns the stored array itself rather than a copy.
        return mPoints;
    }

    @NonNull
    @Override
    public byte[] getRawData() {

        return mData;
    }

    @NonNull
    @Override
    public String getValue() {

        return mValue;
    }
}
