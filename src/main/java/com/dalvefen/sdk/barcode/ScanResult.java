package com.dalvefen.sdk.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import app.barcode.BarcodeType;

/**
 * The ScanResult represents the contents of a barcode.
 */
public class ScanResult implements Parcelable {

    /**
     * Getter for the raw bytes encoded by this barcode or QR code.
     *
     * @return Raw bytes encoded by this barcode or QR code.
     */
    public byte[] getRawBytes() {
        throw new RuntimeException("stub");
    }

    /**
     * @return the location of the barcode within the image.
     */
    public Location getLocation() {
        throw new RuntimeException("stub");
    }


    /**
     * This is a string containing the raw content of the barcode.
     *
     * @return Text content of this barcode or QR code.
     */
    public String getText() {
        throw new RuntimeException("stub");
    }

    /**
     * Format of the barcode.
     */
    public BarcodeType getFormat() {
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

    public static final Creator<ScanResult> CREATOR = null;
}
