package com.tellatec.smartglass.support.camera2.params;

import android.util.Rational;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.internal.impl.params.ColorSpaceTransformImpl;

/**
 * Immutable class to store a 3 by 3 rational matrix for color space transformation.
 *
 * <p>
 * For example, a transform matrix with rational values:
 * <pre><code>{@code
 *  (3/2,  0,   0,)
 *  (  0,  2,   0,)
 *  (  0,  0,   1,)
 * }</code></pre>
 *
 * <p>would be specified as:</p>
 *
 * <pre><code>
 * Rational[] elements = new Rational[] {
 *         Rational(3, 2),
 *         Rational(0, 1),
 *         Rational(0, 1),
 *         Rational(0, 1),
 *         Rational(2, 1),
 *         Rational(0, 1),
 *         Rational(0, 1),
 *         Rational(0, 1),
 *         Rational(1, 1),
 * };
 * ColorSpaceTransform.create(elements)
 * </code></pre>
 */
@Deprecated
@RequiresApi(21)
public abstract class ColorSpaceTransform {

    /**
     * Create a new {@link ColorSpaceTransform} from an int array.
     *
     * An int color transform array consists of (numerator, denominator) pairs
     * that are converted to {@link Rational} elements when creating the transform.
     *
     * The array is in row major order. The first two elements in the array will
     * be converted into a {@link Rational} and will correspond to row 0, column 0 of the matrix.
     *
     * The subsequent values will appear as follows:
     * <pre><code>
     * { 1st row:,
     *   c0r0_numerator, c0r0_denominator, c1r0_numerator, c1r0_denominator, c2r0_numerator, c2r0_denominator
     *   2nd row:,
     *   c0r1_numerator, c0r1_denominator, c1r1_numerator, c1r1_denominator, c2r1_numerator, c2r1_denominator
     *   3rd row:,
     *   c0r2_numerator, c0r2_denominator, c1r2_numerator, c1r2_denominator, c2r2_numerator, c2r2_denominator
     * }
     * </code></pre>
     *
     * @param elements
     *          an int array of numerator/denominator pairs.
     */
    @NonNull
    public static ColorSpaceTransform create(@NonNull final int[] elements) {
        // Nine matrix elements as numerator/denominator pairs make 18 ints in row-major order. For
        // the diagonal example above, the array starts {3, 2, 0, 1, 0, 1, 0, 1, 2, 1, ...}, and
        // the first pair becomes 3/2 at row 0, column 0.
        return new ColorSpaceTransformImpl(elements);
    }

    /**
     * Create a new {@link ColorSpaceTransform} from a {@link Rational} array.
     *
     * The array is in row major order.
     *
     * @param elements
     *          an array of {@code Rational} to be assigned to a ColorSpaceTransform.
     */
    @NonNull
    public static ColorSpaceTransform create(@NonNull final Rational[] elements) {
        // Nine Rationals in row-major order, so the element at (column, row) sits at index row * 3
        // + column. For example, column 1, row 2 is index 7.
        return new ColorSpaceTransformImpl(elements);
    }

    /**
     * Get an element of the ColorSpaceTransform.
     *
     * @param column
     *          an integer between 0-2 inclusively
     * @param row
     *          an integer between 0-2 inclusively
     *
     * @return the element at the given position.
     */
    @NonNull
    public abstract Rational getElement(final int column, final int row);

    /**
     * Copy the ColorSpaceTransform elements into a destination int array.
     *
     * <p>
     * Element {@code [0,0]} (row 0, column 0) will be copied first, followed by rows of the matrix in
     * order, each element as a numerator/denominator pair.</p>
     *
     * @param destination an {@code int[]} to copy the elements to.
     * @param offset the index in the array to start copying at.
     */
    public abstract void copyElements(@NonNull final int[] destination, final int offset);

    /**
     * Copy the ColorSpaceTransform elements into a destination {@code Rational[]} array.
     *
     * <p>
     * Element {@code [0,0]} (row 0, column 0) will be copied first, followed by rows of the matrix in
     * order.</p>
     *
     * @param destination an {@code Rational[]} to copy the elements to.
     * @param offset the index in the array to start copying at.
     */
    public abstract void copyElements(@NonNull final Rational[] destination, final int offset);

    /**
     * Abstract so implementations compare element by element. Two transforms built from the int
     * form and from the Rational form describe the same matrix when their pairs match.
     */
    @Override
    public abstract boolean equals(final Object obj);

    /**
     * Abstract so each implementation formats its own nine elements.
     */
    @Override
    public abstract String toString();

}
