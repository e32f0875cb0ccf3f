/*
 * Describes a client device by id, description and type, with the OS defaulting to Android. It
 * extends ModelBase and adds plain getters and setters for these four fields.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

import java.io.Serializable;

public class Device extends ModelBase implements Serializable {

    private static final long serialVersionUID = 1L;

    private String deviceId;

    private String description;

    private DeviceType deviceType;

    /**
     * Defaults to Android; only setOsType replaces this value.
     */
    private OSType osType = OSType.Android;

    public Device() {
    }

    public Device(String deviceId) {
        // Goes through the setter rather than the field, so any override of setDeviceId also runs
        // here.
        this.setDeviceId(deviceId);
    }

    public String getDescription() {
        return description;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public OSType getOsType() {
        return osType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public void setOsType(OSType osType) {
        this.osType = osType;
    }
}
