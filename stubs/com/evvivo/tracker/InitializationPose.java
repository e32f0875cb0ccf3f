package com.evvivo.tracker;

/**
 * Stand-in for the AR SDK's initialization pose, which its engine reports before tracking starts.
 */
public interface InitializationPose {

    float[] getViewMatrix();
}
