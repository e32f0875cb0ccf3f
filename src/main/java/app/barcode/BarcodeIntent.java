/*
 * Holds only string constants: an action name and extra keys, three of which equal
 * BarcodeFragment's keys in value, plus result, text and type.
 */
package app.barcode;

public final class BarcodeIntent {

    public static final String scanAction = "com.dalvefen.action.SCAN_BARCODE";

    public static final String licenseKey = "license_key";
    public static final String barcodeTypes = "barcode_types";
    public static final String scanningRect = "scanning_rect";
    public static final String result = "result";

    public static final String text = "text";
    public static final String type = "type";
}
