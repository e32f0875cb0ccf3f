/*
 * Declares, with no implementation, read access to four channel gains, each through its own getter
 * or by channel index through getComponent, plus a copy into a float array from an offset.
 * Subclasses define equality, hashing and text form.
 */
package com.tellatec.smartglass.support.camera2.params;

import androidx.annotation.RequiresApi;

/** Gain factors of the four Bayer colour channels, in red, even green, odd green, blue order. */
@Deprecated
@RequiresApi(21)
public abstract class RggbChannelVector {

    public abstract void copyTo(final float[] destination, final int offset);

    public abstract float getBlue();

    public abstract float getComponent(final int colorChannel);

    public abstract float getGreenEven();

    public abstract float getGreenOdd();

    public abstract float getRed();

    @Override
    public abstract boolean equals(final Object obj);

    @Override
    public abstract int hashCode();

    @Override
    public abstract String toString();
}
