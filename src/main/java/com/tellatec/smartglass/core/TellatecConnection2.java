package com.tellatec.smartglass.core;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * {@link TellatecConnection} with empty default callbacks and pocket unit and global state events.
 */
public abstract class TellatecConnection2 implements TellatecConnection {

    /**
     * Called when a PocketUnit is connected
     */
    public void onPocketUnitConnected(@NonNull PocketUnit pocketUnit) {
    }
    /**
     * Like the other callbacks here, this does nothing unless overridden. The state is one of
     * TellatecBinding's GLOBAL_STATE_* values.
     */
    public void onGlobalStateChanged(int state) {
    }

    public void onPocketUnitDisconnected(@NonNull PocketUnit pocketUnit) {
    }

    @Override
    public void onHeadsetConnected(@NonNull Headset headset) {
    }

    @Override
    public void onHeadsetDisconnected(@NonNull Headset headset) {
    }

    @Override
    public void onTellatecServiceInitialized(@NonNull TellatecBinding binding) {
    }

    @Override
    public void onTellatecServiceError(int err) {
        String err_s;
        // ERROR_NOT_INSTALLED shares value 1 with ERROR_NOT_INSTALLED_UNATTACHED, so it is
        // reported under that name. A second case label for it would not compile.
        switch (err) {
            case ERROR_DEPRECATED_SDK:
                err_s = "ERROR_DEPRECATED_SDK";
                break;
            case ERROR_FUTURE_SDK:
                err_s = "ERROR_FUTURE_SDK";
                break;
            case ERROR_NOT_ALLOWED:
                err_s = "ERROR_NOT_ALLOWED";
                break;
            case ERROR_NOT_INSTALLED_ATTACHED:
                err_s = "ERROR_NOT_INSTALLED_ATTACHED";
                break;
            case ERROR_NOT_INSTALLED_UNATTACHED:
                err_s = "ERROR_NOT_INSTALLED_UNATTACHED";
                break;
            case ERROR_UNKNOWN:
                err_s = "ERROR_UNKNOWN";
                break;
            // Any other value, including the unassigned code 5, falls here.
            default:
                err_s = "unknown error code";
                break;
        }
        // The raw code is always logged as well, so unnamed values can still be identified.
        Log.e("TellatecApi", "Could not connect to Tellatec Services: " + err_s + " (code " + err + ")");
    }

}
