package com.tellatec.smartglass.support.camera2.params;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Size;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.internal.impl.params.MeteringRectangleImpl;

/**
 * An immutable class which describes a weighted rectangle region to be used with 3A metering.
 * <p>
 * The region contains four attributes: the x coordinate {@code x}, the y coordinate {@code y},
 * the width {@code w}, and the height {@code h}. These four attributes are also encoded by
 * {@link Rect} as: [{@code x}, {@code y}, {@code (x+w)}, {@code (y+h)}].
 * </p>
 *
 * <p>
 * A {@code MeteringRectangle} with {@code width} = {@code height} = 0 or {@code
 * METERING_WEIGHT_DONT_CARE} weight is ignored.
 * </p>
 */
@Deprecated
@RequiresApi(21)
public abstract class MeteringRectangle {

    /**
     * Represents the minimum (closed) metering weight.
     *
     * @see MeteringRectangle#METERING_WEIGHT_MAX
     * @see MeteringRectangle#METERING_WEIGHT_DONT_CARE
     */
    public static final int METERING_WEIGHT_MIN = 0;

    /**
     * Represents the maximum (closed) metering weight.
     *
     * @see MeteringRectangle#METERING_WEIGHT_MIN
     * @see MeteringRectangle#METERING_WEIGHT_DONT_CARE
     */
    public static final int METERING_WEIGHT_MAX = 1000;

    /**
     * Denotes a {@code MeteringRectangle} that must be ignored.
     *
     * @see MeteringRectangle#METERING_WEIGHT_MIN
     * @see MeteringRectangle#METERING_WEIGHT_MAX
     */
    public static final int METERING_WEIGHT_DONT_CARE = 0;

    /**
     * Create a new immutable {@link MeteringRectangle}.
     *
     * @param x Starting x position of rectangle.
     * @param y Starting y position of rectangle.
     * @param width Width of rectangle.
     * @param height Height of rectangle.
     * @param meteringWeight An integer between {@value #METERING_WEIGHT_MIN}
     *                       and {@value #METERING_WEIGHT_MAX}
     */
    @NonNull
    public static MeteringRectangle create(final int x, final int y, final int width, final int height,
            @IntRange(from = METERING_WEIGHT_MIN, to = METERING_WEIGHT_MAX) final int meteringWeight) {
        // The weight range is only a lint annotation, so nothing here rejects values outside 0 to
        // 1000 at run time. METERING_WEIGHT_DONT_CARE equals METERING_WEIGHT_MIN, so a weight of 0
        // always means the region is ignored. As a Rect, x=10, y=20, w=30, h=40 becomes [10, 20,
        // 40, 60].
        return new MeteringRectangleImpl(x, y, width, height, meteringWeight);
    }

    /**
     * Create a new immutable {@link MeteringRectangle}.
     *
     * @param upperLeft Upper left point of the rectangle.
     * @param size Size of the rectangle.
     * @param meteringWeight A value in the closed interval [{@value #METERING_WEIGHT_MIN},
     *                       {@value #METERING_WEIGHT_MAX}], or {@code METERING_WEIGHT_DONT_CARE}.
     *
     * @see #create(int, int, int, int, int)
     */
    @NonNull
    public static MeteringRectangle create(@NonNull final Point upperLeft, @NonNull final Size size,
            @IntRange(from = METERING_WEIGHT_MIN, to = METERING_WEIGHT_MAX) final int meteringWeight) {
        // The point supplies x and y, and the size supplies width and height. The same weight
        // rules apply as in the int form.
        return new MeteringRectangleImpl(upperLeft, size, meteringWeight);
    }

    /**
     * Create a new MeteringRectangle.
     *
     * <p>This is an alternative to {@link #create(int, int, int, int, int)}.</p>
     *
     * @param rect a rect to get (x,y,width,height) values from
     * @param meteringWeight A value in the closed interval [{@value #METERING_WEIGHT_MIN},
     *                       {@value #METERING_WEIGHT_MAX}], or {@code METERING_WEIGHT_DONT_CARE}.
     */
    @NonNull
    public static MeteringRectangle create(@NonNull final Rect rect,
            @IntRange(from = METERING_WEIGHT_MIN, to = METERING_WEIGHT_MAX) final int meteringWeight) {
        // Width and height come from the rect's right minus left and bottom minus top. For
        // example, Rect(10, 20, 40, 60) gives x=10, y=20, w=30, h=40.
        return new MeteringRectangleImpl(rect, meteringWeight);
    }

    /**
     * Return the X value.
     */
    public abstract int getX();

    /**
     * Return the Y value.
     */
    public abstract int getY();

    /**
     * Return the width.
     */
    public abstract int getWidth();

    /**
     * Return the height.
     */
    public abstract int getHeight();

    /**
     * Return the metering weight.
     */
    @IntRange(from = METERING_WEIGHT_MIN, to = METERING_WEIGHT_MAX)
    public abstract int getMeteringWeight();

    /**
     * Return the upper-left coordinate of this rectangle.
     */
    @NonNull
    public abstract Point getUpperLeftPoint();

    /**
     * Return the size of this rectangle.
     */
    @NonNull
    public abstract Size getSize();

    /**
     * Return the rectangle as a {@link Rect}.
     */
    @NonNull
    public abstract Rect getRect();

    /**
     * Compare this MeteringRectangle against other MeteringRectangle.
     */
    public abstract boolean equals(@Nullable final MeteringRectangle other);

    /**
     * Java picks between this overload and equals(MeteringRectangle) by static type. A rectangle
     * held as Object lands here, so both overloads must agree.
     */
    @Override
    public abstract boolean equals(@Nullable final Object obj);

    /**
     * This must stay consistent with both equals overloads, so equal rectangles hash the same in
     * sets and maps.
     */
    @Override
    public abstract int hashCode();

    /**
     * Abstract so each implementation prints its own x, y, width, height and weight.
     */
    @Override
    public abstract String toString();

}
