package com.tellatec.smartglass.support.camera2.internal.impl;

import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.location.Location;
import android.media.Image;
import android.os.Build;
import android.util.Size;

import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.DngCreator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * DNG writer object, representing a wrapper of the
 * {@link android.hardware.camera2.DngCreator} for Android.
 *
 * <p>
 * This delegates all the work onto the same class in Android SDK.
 * </p>
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public final class DngCreatorImplAndroid extends DngCreator {

    private final android.hardware.camera2.DngCreator mCreator;

    /**
     * Constructor from the same class in Android SDK (wrapped by Tellatec Camera API).
     *
     * <p>
     * This creates a new {@link android.hardware.camera2.DngCreator}
     * instance and delegates all method calls of this class instance to it.
     * </p>
     *
     * @param characteristics an instance of the {@link android.hardware.camera2.CameraCharacteristics},
     *                        associated with the camera to use.
     * @param metadata an instance of the {@link android.hardware.camera2.CaptureResult},
     *                 representing a capture, which is going to be converted to DNG.
     */
    public DngCreatorImplAndroid(CameraCharacteristics characteristics,
                                 CaptureResult metadata) {
        // The arguments are rejected here with named messages before they reach the platform
        // constructor.
        if (characteristics == null)
            throw new IllegalArgumentException(
                    "'characteristics' may not be 'null'.");
        if (metadata == null)
            throw new IllegalArgumentException(
                    "'metadata' may not be 'null'.");
        // Every call on this wrapper goes to this single platform creator for the lifetime of the
        // object.
        mCreator = new android.hardware.camera2.DngCreator(characteristics, metadata);
    }

    /**
     * Releases the platform creator; this wrapper holds no other resources.
     */
    @Override
    public void close() {
        mCreator.close();
    }

    @Override
    public DngCreator setDescription(String description) {
        // The setters return this wrapper, not the platform creator, so chained calls stay on the
        // support API.
        mCreator.setDescription(description);
        return this;
    }

    @Override
    public DngCreator setLocation(Location location) {
        mCreator.setLocation(location);
        return this;
    }

    @Override
    public DngCreator setOrientation(int orientation) {
        mCreator.setOrientation(orientation);
        return this;
    }

    @Override
    public DngCreator setThumbnail(Bitmap pixels) {
        mCreator.setThumbnail(pixels);
        return this;
    }

    @Override
    public DngCreator setThumbnail(Image pixels) {
        mCreator.setThumbnail(pixels);
        return this;
    }

    /**
     * Arguments and exceptions, including IOException, pass through to the platform call
     * unchanged; no checks are made here.
     */
    @Override
    public void writeByteBuffer(OutputStream dngOutput, Size size, ByteBuffer pixels,
                                long offset) throws IOException {
        mCreator.writeByteBuffer(dngOutput, size, pixels, offset);
    }

    @Override
    public void writeImage(OutputStream dngOutput, Image pixels) throws IOException {
        mCreator.writeImage(dngOutput, pixels);
    }

    @Override
    public void writeInputStream(OutputStream dngOutput, Size size, InputStream pixels,
                                 long offset) throws IOException {
        mCreator.writeInputStream(dngOutput, size, pixels, offset);
    }
}
