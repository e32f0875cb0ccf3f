package app.barcode;

/**
 * Stand-in for the M300 glasses' barcode SDK: its barcode symbology type, which ScanResult
 * reports and BarcodeScanner filters by. The app names no symbology, so none is listed here.
 */
public enum BarcodeType {
}
