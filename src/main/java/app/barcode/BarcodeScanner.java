/*
 * Declares static barcode decoding over a raw byte image of a given width and height in three
 * narrowing forms: the whole image, only inside a ScanningRect, or inside a rect for chosen
 * BarcodeType varargs. initialize takes a Context and license key, reset takes a Context, and each
 * body throws RuntimeException.
 */
package app.barcode;

import android.content.Context;

import com.dalvefen.sdk.barcode.ScanResult;
import com.dalvefen.sdk.barcode.ScanningRect;

public class BarcodeScanner {
	public BarcodeScanner() {
		throw new RuntimeException("stub");
	}

	public static void reset(Context context) {
		throw new RuntimeException("stub");
	}

	public static void initialize(Context context, String licenseKey) {
		throw new RuntimeException("stub");
	}

	public static ScanResult[] decode(byte[] image, int imageWidth, int imageHeight) {
		throw new RuntimeException("stub");
	}

	public static ScanResult[] decodeInRect(byte[] image, int imageWidth, int imageHeight, ScanningRect rect) {
		throw new RuntimeException("stub");
	}

	public static ScanResult[] decodeTypesInRect(byte[] image, int imageWidth, int imageHeight, ScanningRect rect, BarcodeType... types) {
		throw new RuntimeException("stub");
	}
}
