package com.tellatec.smartglass.support.camera2.params;

import android.graphics.PointF;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.internal.impl.params.TonemapCurveImpl;

/**
 * Immutable class for describing a tonemap curve for the red, green and blue
 * color channels.
 *
 * <p>The tone mapping curve is represented by a set of control points that are connected by
 * linear piecewise segments.  A {@code TonemapCurve} contains 3 tonemap curves, one for each of
 * the three color channels.</p>
 */
@Deprecated
@RequiresApi(21)
public abstract class TonemapCurve {

    /**
     * Both point coordinates lie between LEVEL_BLACK and LEVEL_WHITE inclusive, matching the
     * FloatRange on create.
     */
    public static final float LEVEL_BLACK = 0f;
    public static final float LEVEL_WHITE = 1f;

    /**
     * Each point takes two floats, x then y. A channel array of 6 floats therefore holds 3 points,
     * and copyColorCurve writes getPointCount(channel) * POINT_SIZE floats starting at offset.
     */
    public static final int POINT_SIZE = 2;
    /**
     * Channel indices run 0 to 2 and bound the IntRange annotations below. Renumbering them
     * changes which values those annotations accept.
     */
    public static final int CHANNEL_RED = 0;
    public static final int CHANNEL_GREEN = 1;
    public static final int CHANNEL_BLUE = 2;

    /**
     * Create a new immutable TonemapCurve instance using three float arrays.
     *
     * @param red
     *          An array containing the red tone mapping curve with the length of {@code 2 * size}.
     *          The {@code [2 * a]}-th and {@code [2 * a + 1]}-th elements are for the
     *          {@code a}-th point, in the interval of {@code [0, 1]}.
     * @param green
     *          Same as {@code red} but for the green channel.
     * @param blue
     *          Same as {@code red} but for the blue channel.
     *
     * @return a {@code TonemapCurve} instance
     */
    @NonNull
    public static TonemapCurve create(@NonNull @FloatRange(from = 0.0, to = 1.0) final float[] red,
            @NonNull @FloatRange(from = 0.0, to = 1.0) final float[] green,
            @NonNull @FloatRange(from = 0.0, to = 1.0) final float[] blue) {
        // Each channel array must have an even length, since points are x/y pairs. The channels
        // may hold different point counts. For example, {0, 0, 1, 1} is two points joined by one
        // segment, which maps every input to itself.
        return new TonemapCurveImpl(red, green, blue);
    }

    /**
     * Get the number of points defined for a color channel by this TonemapCurve object.
     *
     * @param channel
     *            The color component for the tone mapping curve data. Must be a value between
     *            {@code CHANNEL_RED} and {@code CHANNEL_BLUE}, inclusive.
     *
     * @return number of points.
     */
    public abstract int getPointCount(@IntRange(from = CHANNEL_RED, to = CHANNEL_BLUE) int channel);

    /**
     * Get a point data for a given index position.
     *
     * @param channel
     *            The color component for the tone mapping curve data. Must be a value between
     *            {@code CHANNEL_RED} and {@code CHANNEL_BLUE}, inclusive.
     *
     * @param index
     *            Index of the point to query. Must be a value between 0 and
     *            {@code (TonemapCurve.getPointCount(channel) - 1)}, inclusive.
     *
     * @return point value.
     *
     * @see #getPointCount(int)
     */
    @NonNull
    public abstract PointF getPoint(@IntRange(from = CHANNEL_RED, to = CHANNEL_BLUE) int channel,
            @IntRange(from = 0) int index);

    /**
     * Copy the curve points for a color component into a destination float array.
     *
     * <p>
     * Element {@code [i * 2]} of the array will correspond to point {@code [i]}'s x value.
     * Element {@code [i * 2 + 1]} of the array will correspond to point {@code [i]}'s y value.
     * </p>
     *
     * @param channel
     *            The color component for the tone mapping curve data. Must be a value between
     *            {@code CHANNEL_RED} and {@code CHANNEL_BLUE}, inclusive.
     * @param destination
     *            an {@code float[]} to copy the elements to.
     * @param offset
     *            the index in the array to start copying at.
     */
    public abstract void copyColorCurve(@IntRange(from = CHANNEL_RED, to = CHANNEL_BLUE) int channel,
            @NonNull final float[] destination, final int offset);

    /**
     * This must stay consistent with equals so equal curves hash alike.
     */
    @Override
    public abstract int hashCode();

    /**
     * Abstract so implementations compare all three channels point by point.
     */
    @Override
    public abstract boolean equals(@Nullable final Object obj);

    /**
     * Abstract so each implementation prints its own three curves.
     */
    @Override
    public abstract String toString();

}
