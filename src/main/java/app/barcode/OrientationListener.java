/*
 * Receives device orientation in degrees, or ORIENTATION_UNKNOWN, from OrientationEventListener;
 * its handler throws RuntimeException.
 */
package app.barcode;

import android.view.OrientationEventListener;

public class OrientationListener extends OrientationEventListener {

    @Override
    public void onOrientationChanged(int orientation) {
        throw new RuntimeException("stub");
    }

    protected OrientationListener() {
        super(null);
    }
}
