/*
 * Implements the raw Parcelable.Creator, so createFromParcel and newArray return Object and
 * Object[] beside typed ScanningRect versions; all four methods throw RuntimeException.
 */
package app.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalvefen.sdk.barcode.ScanningRect;

public final class ScanningRectCreator implements Parcelable.Creator {
	public ScanningRect createScanningRect(Parcel source) {
		throw new RuntimeException("stub");
	}

	public ScanningRect[] newScanningRectArray(int size) {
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
