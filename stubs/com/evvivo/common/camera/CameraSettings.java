/*
 * Each enum holds only the value the app uses.
 */
package com.evvivo.common.camera;

/**
 * Stand-in for the AR SDK's camera settings: the values the app passes in its startup
 * configuration.
 */
public class CameraSettings {

    public enum CameraPosition { BACK }

    public enum CameraResolution { HD_1280x720 }

    public enum CameraFocusMode { CONTINUOUS }
}
