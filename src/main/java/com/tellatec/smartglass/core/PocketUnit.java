package com.tellatec.smartglass.core;

import android.os.Handler;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A pocket unit connected to the phone
 */
public abstract class PocketUnit {
    /**
     * Returns the battery level
     *
     * @return the battery level
     */
    @CheckResult
    public abstract float getBatteryLevel();

    /**
     * Returns the serial number of this pocket unit
     *
     * @return the serial number
     */
    @CheckResult
    @NonNull
    public abstract String getSerialNumber();

    /**
     * Register for battery level changes
     */
    public abstract void registerBatteryCallback(@NonNull BatteryCallback cb, @Nullable Handler handler);

    /**
     * Unregister from battery level changes
     */
    public abstract void unregisterBatteryCallback(@NonNull BatteryCallback cb);

    /**
     * Callback notifying battery level changes.
     */
    public static abstract class BatteryCallback {
        /**
         * Called when battery level changed
         *
         * @param level battery level
         */
        public void onLevelChanged(float level) {}
    }
}
