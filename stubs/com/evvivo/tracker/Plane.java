package com.evvivo.tracker;

/**
 * Stand-in for the AR SDK's recognized plane, which its engine reports while tracking. The convex
 * hull is a list of x, y pairs in the plane.
 */
public interface Plane {

    enum PlaneType {
        HORIZONTAL_UPWARD,
        HORIZONTAL_DOWNWARD,
        VERTICAL,
        ARBITRARY
    }

    long getUniqueId();

    float[] getConvexHull();

    float[] getViewMatrix();

    PlaneType getPlaneType();
}
