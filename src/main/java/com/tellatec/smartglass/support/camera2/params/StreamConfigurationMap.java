package com.tellatec.smartglass.support.camera2.params;

import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

/**
 * Immutable class to store the available stream configurations to set up
 * {@link android.view.Surface Surfaces} for creating a
 * {@link android.hardware.camera2.CameraCaptureSession capture session} with
 * {@link android.hardware.camera2.CameraDevice#createCaptureSession}.
 *
 * <p>This contains the output formats (and sizes respectively for that format) that are
 * supported by a camera device, as well as the minimum frame durations and stall durations for
 * each format/size combination.</p>
 */
@Deprecated
@RequiresApi(21)
public abstract class StreamConfigurationMap {

    /**
     * Abstract so implementations compare their full set of formats, sizes and durations.
     */
    @Override
    public abstract boolean equals(final Object obj);

    /**
     * Abstract so each implementation prints its own configuration table.
     */
    @Override
    public abstract String toString();

    /**
     * Get the image {@code format} output formats in this stream configuration.
     *
     * @return an array of integer format
     */
    @NonNull
    public abstract int[] getOutputFormats();

    /**
     * Get the image {@code format} input formats in this stream configuration.
     *
     * @return an array of integer format
     */
    @RequiresApi(23)
    public abstract int[] getInputFormats();

    /**
     * Get the supported input sizes for an input format.
     *
     * @param format an input format of a supported stream configuration
     *
     * @return an array of sizes supported when this {@code format} is used an input.
     *
     * @see #getInputFormats
     * @see #getValidOutputFormatsForInput
     */
    @RequiresApi(23)
    @Nullable
    public abstract Size[] getInputSizes(final int format);

    /**
     * Get the valid output formats for a given input format.
     *
     * @param inputFormat An input format of a supported stream configuration.
     *
     * @return Valid output formats when the {@code inputFormat} is used as input.
     *
     * @see #getInputFormats
     */
    @RequiresApi(23)
    @NonNull
    public abstract int[] getValidOutputFormatsForInput(final int inputFormat);

    /**
     * Determine whether or not output surfaces with a particular user-defined class
     * can be passed to a capture session.
     *
     * @param klass
     *          a {@link Class} object reference for the output surface type.
     *
     * @return {@code true} if this class is supported as an output.
     *
     * @see #isOutputSupportedFor(Surface)
     */
    public static <T> boolean isOutputSupportedFor(@NonNull final Class<T> klass) {
        // This delegates to the platform's static check. The answer depends only on the class, not
        // on any camera device, so no instance is needed.
        return android.hardware.camera2.params.StreamConfigurationMap.isOutputSupportedFor(klass);
    }

    /**
     * Get the supported video sizes for an input high speed FPS range.
     *
     * @param fpsRange one of the FPS range returned by {@link #getHighSpeedVideoFpsRanges()}
     *
     * @return An array of video sizes for high speed streaming at {@code fpsRange}
     *
     * @see #getHighSpeedVideoFpsRanges
     */
    @NonNull
    public abstract Size[] getHighSpeedVideoSizesFor(@NonNull final Range<Integer> fpsRange);

    /**
     * Get a list of supported high speed video recording FPS ranges.
     *
     * @return an array of supported high speed video recording FPS ranges.
     *
     * @see #getHighSpeedVideoSizesFor
     */
    @NonNull
    public abstract Range<Integer>[] getHighSpeedVideoFpsRanges();

    /**
     * This is the inverse lookup of getHighSpeedVideoSizesFor. Pass a size taken from
     * getHighSpeedVideoSizes and it returns the FPS ranges usable at that size.
     */
    @NonNull
    public abstract Range<Integer>[] getHighSpeedVideoFpsRangesFor(@NonNull final Size size);

    /**
     * Get a list of supported high speed video recording sizes.
     *
     * @see #getHighSpeedVideoFpsRangesFor
     */
    @NonNull
    public abstract Size[] getHighSpeedVideoSizes();

    /**
     * Queried per output format like getOutputSizes, but only available from API 23.
     */
    @RequiresApi(23)
    @NonNull
    public abstract Size[] getHighResolutionOutputSizes(final int format);

    /**
     * Get a list of sizes compatible with the requested image {@code format}.
     *
     * <p>The {@code format} should be a supported format (one of the formats returned by
     * {@link #getOutputFormats}).</p>
     *
     * @param format an image format from {@link android.graphics.ImageFormat} or
     *               {@link android.graphics.PixelFormat}
     * @return
     *        an array of suitable sizes for the format
     *
     * @see #getOutputFormats
     */
    @Nullable
    public abstract Size[] getOutputSizes(final int format);

    /**
     * Get a list of sizes compatible with the requested output class.
     *
     * @param klass
     *          a {@link Class} object reference that indicates the
     *          {@link android.view.Surface Surface} this image will be consumed by
     * @return
     *          an array of suitable sizes for the given class
     */
    @Nullable
    public abstract <T> Size[] getOutputSizes(final Class<T> klass);

    /**
     * Get the minimum frame duration for the format/size combination (in nanoseconds).
     *
     * @param format an image format from {@link android.graphics.ImageFormat} or
     *               {@link android.graphics.PixelFormat}
     * @param size an output-compatible size
     * @return a minimum frame duration in nanoseconds
     *
     * @see #getOutputStallDuration(int, Size)
     */
    public abstract long getOutputMinFrameDuration(final int format, final Size size);

    /**
     * Get the minimum frame duration for the class/size combination (in nanoseconds).
     *
     * @param klass
     *          a class which is descendant of {@link android.view.Surface Surface}.
     * @param size
     *          an output-compatible size
     *
     * @return a minimum frame duration in nanoseconds
     *
     * @see #getOutputStallDuration(Class, Size)
     */
    public abstract <T> long getOutputMinFrameDuration(final Class<T> klass, final Size size);

    /**
     * Get the stall duration for the format/size combination (in nanoseconds).
     *
     * <p>A stall duration is how much extra time would get added to the normal minimum frame
     * duration for a repeating request that has streams with non-zero stall.</p>
     *
     * @param format an image format from {@link android.graphics.ImageFormat} or
     *               {@link android.graphics.PixelFormat}
     * @param size an output-compatible size
     * @return a stall duration in nanoseconds
     *
     * @see #getOutputSizes
     */
    public abstract long getOutputStallDuration(final int format, final Size size);

    /**
     * Get the stall duration for the {@code klass}/{@code size} combination (in nanoseconds).
     *
     * <p>A stall duration is how much extra time would get added to the normal minimum frame
     * duration for a repeating request that has streams with non-zero stall.</p>
     *
     * @param klass
     *          a {@link Class} object reference that indicates the
     *          {@link android.view.Surface Surface} this image will be consumed by
     * @param size an output-compatible size
     *
     * @return a stall duration in nanoseconds
     */
    public abstract <T> long getOutputStallDuration(final Class<T> klass, final Size size);

    /**
     * Check a format here before asking for its sizes or durations. Durations come back in
     * nanoseconds, so 33,333,333 means about 30 frames per second.
     */
    public abstract boolean isOutputSupportedFor(final int format);

    /**
     * This is the Surface-based counterpart of the format and class checks, and it is answered per
     * instance.
     */
    public abstract boolean isOutputSupportedFor(final Surface surface);

}
