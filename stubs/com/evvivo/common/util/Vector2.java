package com.evvivo.common.util;

/**
 * Stand-in for the AR SDK's two-component vector.
 */
public class Vector2<T> {

    public T x;
    public T y;

    public Vector2(T x, T y) {
        this.x = x;
        this.y = y;
    }
}
