package com.evvivo.tracker;

import com.evvivo.common.EvvivoError;
import com.evvivo.common.util.Vector2;
import com.evvivo.common.util.Vector3;

/**
 * Stand-in for the AR SDK's instant tracker. Tracking runs in the SDK's engine, which runs only
 * behind an accepted licence; this stand-in accepts none, so starting tracking is refused and the
 * refusal is reported through onStateChangeFailed, and scene picking fails.
 */
public class InstantTracker {

    public interface ScenePickingCallback {
        void onCompletion(boolean success, Vector3<Float> pointCloudCoordinate);
    }

    private final InstantTrackerListener listener;
    private final EvvivoError refusal;
    private float deviceHeightAboveGround = 1.0f;
    private float trackingPlaneOrientation;

    InstantTracker(InstantTrackerListener listener, EvvivoError refusal) {
        this.listener = listener;
        this.refusal = refusal;
    }

    public boolean canStartTracking() {
        return false;
    }

    public void setState(InstantTrackingState state) {
        if (state == InstantTrackingState.Tracking) {
            listener.onStateChangeFailed(this, state, refusal);
        } else {
            listener.onStateChanged(this, state);
        }
    }

    public void setDeviceHeightAboveGround(float height) {
        this.deviceHeightAboveGround = height;
    }

    public void setTrackingPlaneOrientation(float degrees) {
        this.trackingPlaneOrientation = degrees;
    }

    public void convertScreenCoordinateToPointCloudCoordinate(Vector2<Float> screenCoordinate, ScenePickingCallback callback) {
        callback.onCompletion(false, new Vector3<>(0f, 0f, 0f));
    }
}
