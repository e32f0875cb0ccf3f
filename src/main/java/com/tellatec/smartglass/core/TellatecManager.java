package com.tellatec.smartglass.core;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellatec.smartglass.core.internal.TellatecManagerImpl;

/**
 * TellatecBinding Manager Singleton
 */
public abstract class TellatecManager {

    /**
     * Returns the singleton.
     *
     * @return the Tellatec {@link TellatecManager} singleton
     */
    @NonNull
    @CheckResult
    public static TellatecManager getInstance() {
        // Every call returns whatever TellatecManagerImpl.getInstance returns. The connection
        // object passed to bind is the handle for the binding: unbind must receive that same
        // instance, not an equal copy.
        return TellatecManagerImpl.getInstance();
    }

    /**
     * Create a binding between an application and the TellatecApi service.
     * <pre>
     *      TellatecManager manager = TellatecManager.getInstance();
     *      manager.bind(connection, this, null);
     * </pre>
     *
     * @param connection custom Tellatec connection
     * @param context    associated {@link Context}, usually the
     *                   {@link android.app.Activity}
     * @param handler      callback {@link Handler} to use.
     *                   The binding must be closed later by calling
     *                   {@link #unbind(TellatecConnection)} and called with the same connection.
     */
    public abstract void bind(@NonNull TellatecConnection connection, @NonNull Context context, @Nullable Handler handler);

    /**
     * Closes a binding opened earlier with the same {@code connection}
     *
     * @param connection connection that was originally bound
     */
    public abstract void unbind(@NonNull TellatecConnection connection);

}
