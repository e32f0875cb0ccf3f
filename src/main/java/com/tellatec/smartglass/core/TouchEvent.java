package com.tellatec.smartglass.core;

import android.view.MotionEvent;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A touch interaction event
 */
public abstract class TouchEvent {
    /**
     * No gesture has been performed
     */
    public static final int GESTURE_NONE = 0;

    /**
     * The user has performed a swipe forward gesture on the touchpad
     */
    public static final int GESTURE_SWIPE_FORWARD = 1;

    /**
     * The user has performed a swipe backward gesture on the touchpad
     */
    public static final int GESTURE_SWIPE_BACKWARD = 2;

    /**
     * The user has performed a swipe downward gesture on the touchpad.
     */
    public static final int GESTURE_SWIPE_DOWN = 4;

    /**
     * The user has tapped on the touchpad
     */
    public static final int GESTURE_TAP = 5;

    /**
     * The user has double-tapped on the touchpad
     */
    public static final int GESTURE_DOUBLE_TAP = 6;

    /**
     * The user has long-tapped on the touchpad
     */
    public static final int GESTURE_LONG_TAP = 7;

    /**
     * The user has entered an area of the touchpad.
     */
    public static final int GESTURE_ENTER = 8;

    /**
     * The user has exited an area of the touchpad.
     */
    public static final int GESTURE_EXIT = 9;

    /**
     * The user has performed an unconfirmed tap gesture on the touchpad.
     */
    public static final int GESTURE_TAP_UNCONFIRMED = 10;

    /**
     * Private, so 3 is outside the public gesture set: the public codes jump from
     * GESTURE_SWIPE_BACKWARD (2) to GESTURE_SWIPE_DOWN (4). getGestureCode returns a plain int
     * that is compared against these constants, so a new public code set to 3 would share its
     * value with this one.
     */
    @Deprecated
    private static final int GESTURE_SWIPE_UP = 3;

    /**
     * The gesture code of this touch event
     */
    @CheckResult
    public abstract int getGestureCode();

    /**
     * The underlying MotionEvent which generated this event.
     *
     * @return the MotionEvent that triggered this event, or null
     */
    @CheckResult
    @Nullable
    public abstract MotionEvent getMotionEvent();

    /**
     * Interface for receivers of touch events
     */
    public interface Callback {
        /**
         * A touch event has been generated
         *
         * @param event generated touch event
         */
        void onTouchEvent(@NonNull TouchEvent event);
    }
}
