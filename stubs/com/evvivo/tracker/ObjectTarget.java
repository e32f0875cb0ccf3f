package com.evvivo.tracker;

import com.evvivo.common.util.Vector3;

/**
 * Stand-in for the AR SDK's recognized object, which its engine reports while tracking objects.
 */
public interface ObjectTarget {

    String getName();

    float[] getViewMatrix();

    Vector3<Float> getTargetScale();
}
