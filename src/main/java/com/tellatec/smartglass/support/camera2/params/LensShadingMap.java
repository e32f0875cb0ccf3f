/*
 * Declares, with no implementation, read access to a grid of gain factors: one value by channel,
 * column and row, a whole RGGB vector per grid point, a bulk copy into a float array from an
 * offset, and the column, row and total counts. Subclasses also supply equality, hashing and text
 * form.
 */
package com.tellatec.smartglass.support.camera2.params;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

/** Lens shading gain factors over a grid of the sensor, one RGGB vector per grid point. */
@Deprecated
@RequiresApi(21)
public abstract class LensShadingMap {

    public abstract void copyGainFactors(final float[] destination, final int offset);

    public abstract float getGainFactor(final int colorChannel, final int column, final int row);

    public abstract int getGainFactorCount();

    @NonNull
    public abstract RggbChannelVector getGainFactorVector(final int column, final int row);

    public abstract int getColumnCount();

    public abstract int getRowCount();

    @Override
    public abstract boolean equals(final Object obj);

    @Override
    public abstract int hashCode();

    @Override
    public abstract String toString();
}
