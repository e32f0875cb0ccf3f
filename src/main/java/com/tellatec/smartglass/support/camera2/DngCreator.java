package com.tellatec.smartglass.support.camera2;

import android.graphics.Bitmap;
import android.location.Location;
import android.media.Image;
import android.os.Build;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.internal.impl.DngCreatorImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Class for writing image buffers to DNG files.
 */
@Deprecated
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public abstract class DngCreator implements AutoCloseable {

    /**
     * Largest thumbnail width or height in pixels, exposed for callers sizing images passed to
     * setThumbnail.
     */
    public static final int MAX_THUMBNAIL_DIMENSION = 256;

    /**
     * Create a new DNG creator for writing captured images.
     */
    public static DngCreator create(@NonNull CameraCharacteristics characteristics,
            @NonNull CaptureResult metadata) {
        // All behaviour comes from DngCreatorImpl; this class only fixes the API. The returned
        // object is AutoCloseable, so it should be closed, for example with try-with-resources,
        // once writing is done.
        return DngCreatorImpl.create(characteristics, metadata);
    }

    /**
     * Set the orientation field.
     */
    public abstract DngCreator setOrientation(int orientation);

    /**
     * Set the description field.
     */
    public abstract DngCreator setDescription(@NonNull String description);

    /**
     * Set the GPS location field.
     */
    public abstract DngCreator setLocation(@NonNull Location location);

    /**
     * Set the thumbnail image.
     */
    public abstract DngCreator setThumbnail(@NonNull Bitmap pixels);

    /**
     * Set the thumbnail image.
     */
    public abstract DngCreator setThumbnail(@NonNull Image pixels);

    /**
     * Write the RAW16 Image data into a DNG file.
     */
    public abstract void writeImage(@NonNull OutputStream dngOutput, @NonNull Image pixels)
            throws IOException;

    /**
     * Write the RAW16 Image data into a DNG file.
     */
    public abstract void writeByteBuffer(@NonNull OutputStream dngOutput,
            @NonNull Size size, @NonNull ByteBuffer pixels, long offset) throws IOException;

    /**
     * Write the RAW16 Image data into a DNG file.
     */
    public abstract void writeInputStream(@NonNull OutputStream dngOutput,
            @NonNull Size size, @NonNull InputStream pixels, long offset) throws IOException;

}
