/*
 * Immutable touch event read from a service Bag: a numeric gesture code plus an optional
 * MotionEvent, with a readable toString for logging.
 */
package com.tellatec.smartglass.core.internal;

import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellatec.smartglass.core.TouchEvent;
import com.tellatec.smartglass.core.internal.protocol.Bag;

public class TouchEventImpl extends TouchEvent {

    private final int mGestureCode;
    @Nullable
    private final MotionEvent mMotionEvent;

    public TouchEventImpl(@NonNull Bag params) {
        // 0 when the Bag has no gesture; toString prints no gesture name for 0.
        mGestureCode = params.get(Bag.Key.TOUCH_GESTURE, 0);
        // Null when the Bag carries no motion data.
        mMotionEvent = (MotionEvent) params.get(Bag.Key.TOUCH_MOTION);
    }

    @Override
    public int getGestureCode() {
        return mGestureCode;
    }

    @Nullable
    @Override
    public MotionEvent getMotionEvent() {
        return mMotionEvent;
    }

    @NonNull
    @Override
    public String toString() {
        // For example, code 6 with a motion at (12.0, 40.5) gives
        // "TouchEvent:DOUBLE_TAP(12.0,40.5)", and code 42 with no motion gives
        // "TouchEvent:UNKNOWN:42".
        StringBuilder sb = new StringBuilder("TouchEvent");
        switch (mGestureCode) {
            case 10:
                sb.append(":TAP_UNCONFIRMED");
                break;
            case 5:
                sb.append(":TAP");
                break;
            case 6:
                sb.append(":DOUBLE_TAP");
                break;
            case 7:
                sb.append(":LONG_TAP");
                break;
            case 1:
                sb.append(":SWIPE_FORWARD");
                break;
            case 2:
                sb.append(":SWIPE_BACKWARD");
                break;
            case 4:
                sb.append(":SWIPE_DOWN");
                break;
            case 8:
                sb.append(":ENTER");
                break;
            case 9:
                sb.append(":EXIT");
                break;
            case 0:
                break;
            // Codes outside the listed set still print, with their number, rather than failing.
            default:
                sb.append(":UNKNOWN:").append(mGestureCode);
                break;
        }
        if (mMotionEvent != null) {
            sb.append("(").append(mMotionEvent.getX()).append(",").append(mMotionEvent.getY()).append(")");
        }
        return sb.toString();
    }
}
