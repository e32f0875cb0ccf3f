package com.tellatec.smartglass.support.camera2.params;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.internal.impl.params.InputConfigurationImpl;

/**
 * Immutable class for describing a specific input configuration in advance, so it can be used to
 * configure the input of a reprocessable capture session.
 */
@Deprecated
@RequiresApi(23)
public abstract class InputConfiguration {

    /**
     * Create an InputConfiguration.
     *
     * @param width the width of input images.
     * @param height the height of input images.
     * @param format the image format of input images.
     */
    @NonNull
    public static InputConfiguration create(final int width, final int height, final int format) {
        // Width, height and format pass straight through with no check here. The format is an
        // ImageFormat or PixelFormat constant, as getFormat returns it.
        return new InputConfigurationImpl(width, height, format);
    }

    /**
     * Get the width of this input configuration.
     */
    public abstract int getWidth();

    /**
     * Get the height of this input configuration.
     */
    public abstract int getHeight();

    /**
     * Get the format of this input configuration. The format is one of the image formats defined
     * in {@link android.graphics.ImageFormat} or
     * {@link android.graphics.PixelFormat}.
     *
     * @return the format value.
     */
    public abstract int getFormat();

}
