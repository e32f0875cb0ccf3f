package com.tellatec.smartglass.core;

import androidx.annotation.NonNull;

/**
 * Tellatec Connection Interface
 */
public interface TellatecConnection {

    /**
     * Unknown or unspecified error
     */
    int ERROR_UNKNOWN = 0;

    /**
     * Tellatec services not installed while the application is not attached to an USB device.
     */
    int ERROR_NOT_INSTALLED_UNATTACHED = 1;

    /**
     * Deprecated name for {@link #ERROR_NOT_INSTALLED_UNATTACHED}
     */
    @Deprecated
    int ERROR_NOT_INSTALLED = 1;

    /**
     * The application is not allowed to connect to Tellatec services.
     */
    int ERROR_NOT_ALLOWED = 2;

    /**
     * The application uses a future SDK.
     */
    int ERROR_FUTURE_SDK = 3;

    /**
     * The application uses a deprecated SDK.
     */
    int ERROR_DEPRECATED_SDK = 4;

    /**
     * Tellatec services not installed while the application is attached to an USB device.
     */
    int ERROR_NOT_INSTALLED_ATTACHED = 6;

    /**
     * Tellatec services initialized
     *
     * @param binding the {@link TellatecBinding} for Tellatec
     * @see TellatecManager#bind(TellatecConnection, android.content.Context, android.os.Handler)
     */
    void onTellatecServiceInitialized(@NonNull TellatecBinding binding);

    /**
     * Tellatec services could not be started
     *
     * @param err one of the {@code ERROR_} constants
     */
    void onTellatecServiceError(int err);

    /**
     * Called when a headset is connected
     */
    void onHeadsetConnected(@NonNull Headset headset);

    /**
     * Head-set is disconnected
     */
    void onHeadsetDisconnected(@NonNull Headset headset);
}
