/*
 * An Animation whose per-frame applyTransformation hook throws RuntimeException instead of writing
 * into the Transformation.
 */
package app.barcode;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ScanLineAnimation extends Animation {
    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        throw new RuntimeException("stub");
    }
}
