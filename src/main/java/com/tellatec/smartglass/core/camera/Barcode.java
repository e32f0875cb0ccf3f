package com.tellatec.smartglass.core.camera;

import android.graphics.Point;
import android.graphics.Rect;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

/**
 * A decoded barcode
 *
 * @see com.tellatec.smartglass.core.camera.CaptureRequest#POSTPROCESS_BARCODE_FORMATS
 * @see CameraDevice#TEMPLATE_BARCODE
 */
public abstract class Barcode {
    /**
     * The barcode format
     *
     * @return {@link com.tellatec.smartglass.core.camera.CaptureRequest#POSTPROCESS_BARCODE_FORMAT_CODE_39} or {@link
     * com.tellatec.smartglass.core.camera.CaptureRequest#POSTPROCESS_BARCODE_FORMAT_CODE_93} or {@link
     * com.tellatec.smartglass.core.camera.CaptureRequest#POSTPROCESS_BARCODE_FORMAT_CODE_128} or {@link
     * com.tellatec.smartglass.core.camera.CaptureRequest#POSTPROCESS_BARCODE_FORMAT_CODABAR} or {@link
     * com.tellatec.smartglass.core.camera.CaptureRequest#POSTPROCESS_BARCODE_FORMAT_DATA_MATRIX} or {@link
     * com.tellatec.smartglass.core.camera.CaptureRequest#POSTPROCESS_BARCODE_FORMAT_EAN_13} or {@link
     * com.tellatec.smartglass.core.camera.CaptureRequest#POSTPROCESS_BARCODE_FORMAT_EAN_8} or {@link
     * com.tellatec.smartglass.core.camera.CaptureRequest#POSTPROCESS_BARCODE_FORMAT_ITF} or {@link
     * com.tellatec.smartglass.core.camera.CaptureRequest#POSTPROCESS_BARCODE_FORMAT_QR_CODE} or {@link
     * com.tellatec.smartglass.core.camera.CaptureRequest#POSTPROCESS_BARCODE_FORMAT_UPC_A} or {@link
     * com.tellatec.smartglass.core.camera.CaptureRequest#POSTPROCESS_BARCODE_FORMAT_UPC_E} or {@link
     * com.tellatec.smartglass.core.camera.CaptureRequest#POSTPROCESS_BARCODE_FORMAT_PDF_417} or {@link
     * com.tellatec.smartglass.core.camera.CaptureRequest#POSTPROCESS_BARCODE_FORMAT_AZTEC} or {@link
     * com.tellatec.smartglass.core.camera.CaptureRequest#POSTPROCESS_BARCODE_FORMAT_RSS_14} or {@link
     * com.tellatec.smartglass.core.camera.CaptureRequest#POSTPROCESS_BARCODE_FORMAT_RSS_EXPANDED}
     */
    @CheckResult
    @NonNull
    public abstract String getFormat();

    /**
     * The raw byte data of the barcode
     *
     * @return raw barcode data
     */
    @CheckResult
    @NonNull
    public abstract byte[] getRawData();

    /**
     * The decoded value of the barcode as a String.
     *
     * @return decoded barcode message
     */
    @CheckResult
    @NonNull
    public abstract String getValue();

    /**
     * The vertex points of the barcode.
     *
     * @return array of points
     * @see CaptureRequest#POSTPROCESS_BARCODE_TARGET
     * @see CaptureRequest#POSTPROCESS_BARCODE_TARGET_TOLERANCE
     */
    @CheckResult
    @NonNull
    public abstract Point[] getPoints();

    /**
     * The axis-aligned bounding rectangle for a barcode.
     * <p>
     * Does not allocate a new Rect.
     *
     * @param rect  destination rect to write to
     * @see #getBounds()
     */
    public abstract void getBounds(@NonNull Rect rect);

    /**
     * The axis-aligned bounding rectangle for a barcode. See {@link #getBounds(Rect)}.
     *
     * @return axis-aligned bounding rectangle for a barcode
     * @see #getPoints()
     * @see #getBounds(Rect)
     */
    @CheckResult
    @NonNull
    public final Rect getBounds() {
        // Allocates a new Rect on every call and fills it through getBounds(Rect), so each caller
        // owns the returned object and may change it without affecting later results. Code that
        // asks for bounds on every frame can keep one Rect and call getBounds(Rect) directly to
        // avoid the allocation. This method is final, so subclasses supply the bounds only through
        // the abstract overload.
        Rect r = new Rect();
        getBounds(r);
        return r;
    }
}
