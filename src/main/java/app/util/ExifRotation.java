/*
 * Maps the EXIF orientation tag of in-memory JPEG bytes to a clockwise rotation, reading them
 * through ExifInterface without a file.
 */
package app.util;

import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Reads how far a JPEG must be turned to stand upright, from its EXIF orientation.
 */
public final class ExifRotation {

    private ExifRotation() {
    }

    /** 0, 90, 180 or 270 degrees clockwise; 0 when the data has no readable orientation. */
    public static int readRotation(byte[] jpeg) {
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg));
            // A missing tag reads as normal; flipped or transposed orientations are not listed and
            // also give 0, so mirroring is never reported.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // Unreadable data gives 0 rather than an error, so callers always get a usable angle.
            return 0;
        }
    }
}
