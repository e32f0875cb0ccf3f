/*
 * Tags objects with their backing stack; CameraMetadata keeps one per object.
 */
package com.tellatec.smartglass.support.camera2.internal;

/**
 * Which camera stack backs an object of the support library: the platform's
 * android.hardware.camera2, or a Tellatec headset through the core SDK.
 */
public enum ImplementationProvider {
    ANDROID, TELLATEC
}
