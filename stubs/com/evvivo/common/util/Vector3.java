package com.evvivo.common.util;

/**
 * Stand-in for the AR SDK's three-component vector.
 */
public class Vector3<T> {

    public T x;
    public T y;
    public T z;

    public Vector3(T x, T y, T z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
