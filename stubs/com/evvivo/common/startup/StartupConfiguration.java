package com.evvivo.common.startup;

import com.evvivo.common.camera.CameraSettings;

/**
 * Stand-in for the AR SDK's startup configuration base: origin, licence key and camera options.
 */
public abstract class StartupConfiguration {

    /**
     * Set from getDefaultOrigin during construction, before any subclass fields are assigned, so
     * that override must not read them.
     */
    protected String origin = getDefaultOrigin();

    private String licenseKey;
    private CameraSettings.CameraPosition cameraPosition;
    private CameraSettings.CameraResolution cameraResolution;
    private CameraSettings.CameraFocusMode cameraFocusMode;

    public abstract String getDefaultOrigin();

    public abstract boolean isValidOrigin();

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public void setCameraPosition(CameraSettings.CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    public void setCameraResolution(CameraSettings.CameraResolution cameraResolution) {
        this.cameraResolution = cameraResolution;
    }

    public void setCameraFocusMode(CameraSettings.CameraFocusMode cameraFocusMode) {
        this.cameraFocusMode = cameraFocusMode;
    }
}
