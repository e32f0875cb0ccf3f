/*
 * An ImageReader callback for each newly available image; its handler throws RuntimeException.
 */
package app.barcode;

import android.media.ImageReader;

public class ImageAvailableListener implements ImageReader.OnImageAvailableListener {

    @Override
    public void onImageAvailable(ImageReader rdr) {
        throw new RuntimeException("stub");
    }
}
