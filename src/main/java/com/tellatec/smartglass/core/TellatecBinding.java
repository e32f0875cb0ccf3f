package com.tellatec.smartglass.core;

import android.view.View;

import androidx.annotation.CheckResult;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Provides access to the Tellatec Services
 */
public abstract class TellatecBinding {

    /**
     * Tellatec services not connected
     */
    public static final int GLOBAL_STATE_DISCONNECTED = 0;

    /**
     * Connecting to the headset
     */
    public static final int GLOBAL_STATE_CONNECTING = 1;

    /**
     * A pocket unit is connected
     */
    public static final int GLOBAL_STATE_POCKET_CONNECTED = 2;

    /**
     * The headset is connected
     */
    public static final int GLOBAL_STATE_HEADSET_CONNECTED = 3;

    /**
     * The headset is currently synchronizing firmware
     */
    public static final int GLOBAL_STATE_FIRMWARE_SYNC_IN_PROGRESS = 4;

    /**
     * Firmware synchronization failed
     */
    public static final int GLOBAL_STATE_FIRMWARE_SYNC_FAILED = 5;

    /**
     * Unsupported USB device was detected
     */
    public static final int GLOBAL_STATE_UNSUPPORTED_DEVICE = 6;


    /**
     * Returns the global state of the headset
     *
     * @return GLOBAL_STATE_*
     */
    @CheckResult
    public abstract int getGlobalState();

    /**
     * Define visual interaction rules for the application
     *
     * @param rules a list of rules for the application or {@code null} to clear rules
     */
    @Deprecated
    public abstract void setInteractionRules(@Nullable List<InteractionRule> rules);

    /**
     * Entering the Hierarchy of the Given View With a Click
     *
     * @param v the View we want to Click
     */
    @Deprecated
    public abstract void enterView(@NonNull View v);

    /**
     * Entering the Hierarchy of the Given View With a Click
     *
     * @param res_id the {@link View} resource id
     */
    @Deprecated
    public abstract void enterView(@IdRes int res_id);

    /**
     * Selecting a View and Focusing on It
     *
     * @param v the View we want to focus
     */
    @Deprecated
    public abstract void focusView(@NonNull View v);

    /**
     * Selecting a View and Focusing on It with its id
     *
     * @param res_id the {@link View} resource id
     */
    @Deprecated
    public abstract void focusView(@IdRes int res_id);

}
