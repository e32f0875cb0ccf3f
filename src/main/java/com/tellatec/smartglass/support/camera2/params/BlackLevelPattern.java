package com.tellatec.smartglass.support.camera2.params;

import androidx.annotation.RequiresApi;

/**
 * Immutable class to store a 2x2 pattern of black level offsets of raw
 * count.
 *
 * <p>A 2x2 pattern of black level offsets for the color channels is present for raw formats on
 * some camera devices. The camera sensor may have different black level offsets for different color
 * channels, so they can be subtracted from the sensor raw image before demosaic to improve image
 * quality.
 */
@Deprecated
@RequiresApi(21)
public abstract class BlackLevelPattern {

    /**
     * A 2x2 pattern holds four offsets, so copyTo writes exactly this many values. The destination
     * needs at least offset + COUNT elements; with offset 2 that is a length of 6 or more.
     */
    public static final int COUNT = 4;

    /**
     * Stores pattern offsets into each of the Raw color channels in row major order.
     *
     * @param destination array to store offsets into
     * @param offset the index in the destination array to start copying at.
     *               The number of elements copied is {@link #COUNT}.
     */
    public abstract void copyTo(final int[] destination, int offset);

    /**
     * Get the single pattern offset for the given coordinate.
     *
     * @param column the column of the pattern
     * @param row the row of the pattern
     *
     * @return the pattern offset
     */
    public abstract int getOffsetForIndex(final int column, final int row);

    /**
     * Abstract so each implementation compares its own four offsets.
     */
    @Override
    public abstract boolean equals(final Object obj);

    @Override
    public abstract String toString();

}
