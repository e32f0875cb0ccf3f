/*
 * Implements the raw Parcelable.Creator, so createFromParcel and newArray return Object and
 * Object[] beside typed ScanResult versions; all four methods throw RuntimeException.
 */
package app.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalvefen.sdk.barcode.ScanResult;

public final class ScanResultCreator implements Parcelable.Creator {
	public ScanResult createScanResult(Parcel source) {
		throw new RuntimeException("stub");
	}

	public ScanResult[] newScanResultArray(int size) {
		throw new RuntimeException("stub");
	}

	@Override
	public Object createFromParcel(Parcel source) {
		throw new RuntimeException("stub");
	}

	@Override
	public Object[] newArray(int size) {
		throw new RuntimeException("stub");
	}
}
