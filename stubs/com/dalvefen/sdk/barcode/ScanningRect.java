package com.dalvefen.sdk.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import app.barcode.ScanningRectCreator;

/**
 * Stand-in for the M300 glasses' barcode SDK: the region of the camera image that
 * BarcodeScanner.decodeInRect searches. The app never builds one, so it carries nothing.
 */
public class ScanningRect implements Parcelable {
    public static final Parcelable.Creator CREATOR = new ScanningRectCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This writeToParcel writes nothing, so a parcelled rect keeps no region.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
