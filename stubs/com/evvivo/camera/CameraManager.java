package com.evvivo.camera;

/**
 * Stand-in for the AR SDK's camera manager. The SDK's engine runs the camera and would report
 * field-of-view changes; it is not available, so the listener is only kept.
 */
public class CameraManager {

    public interface FovChangedListener {
        void onFovChanged(float fieldOfView);
    }

    private FovChangedListener fovChangedListener;

    public void setRenderingCorrectedFovChangedListener(FovChangedListener listener) {
        // In this stub the listener is only stored and never called.
        this.fovChangedListener = listener;
    }
}
