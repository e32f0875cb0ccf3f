package com.evvivo;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.evvivo.camera.CameraManager;
import com.evvivo.common.CallStatus;
import com.evvivo.common.meta.annotations.PublicApi;
import com.evvivo.common.devicesupport.Feature;
import com.evvivo.common.permission.PermissionManager;
import com.evvivo.common.plugins.PluginManager;
import com.evvivo.common.rendering.InternalRendering;
import com.evvivo.common.util.SDKBuildInformation;
import com.evvivo.internal.EvvivoSDKInternal;
import com.evvivo.rendering.ExternalRendering;
import com.evvivo.tracker.TrackerManager;

import java.util.EnumSet;

/**
 * Every instance method forwards to one EvvivoSDKInternal. Static methods reach it directly, so
 * they work without creating this class.
 */
@PublicApi
public class EvvivoSDK {

    /**
     * Set once by whichever constructor is used, so the choice of internal or external rendering
     * cannot change for this instance.
     */
    private final EvvivoSDKInternal sdkInternal;

    /**
     * A constructor for setting up a EvvivoSDK instance using internal rendering.
     *
     * @param internalRendering contains InternalRendering features
     */
    @PublicApi
    public EvvivoSDK(InternalRendering internalRendering) {
        sdkInternal = new EvvivoSDKInternal(internalRendering);
    }

    /**
     * A constructor for setting up a EvvivoSDK instance using external rendering.
     *
     * @param externalRendering contains ExternalRendering features
     */
    @PublicApi
    public EvvivoSDK(ExternalRendering externalRendering) {
        sdkInternal = new EvvivoSDKInternal(externalRendering);
    }

    /**
     * Delete the root cache directory.
     *
     * @param context context used for the deletion.
     */
    @PublicApi
    public static void deleteRootCacheDirectory(Context context) {
        // This is static and needs only a Context, unlike clearCache, which works through an
        // instance.
        EvvivoSDKInternal.deleteRootCacheDirectory(context);
    }

    @PublicApi
    public static PermissionManager getPermissionManager() {
        return EvvivoSDKInternal.getPermissionManager();
    }

    /**
     * Initialises the SDK with the given contexts and startup configuration.
     *
     * @param context              context of the caller
     * @param applicationContext   application context of your application
     * @param startupConfiguration configuration used on startup
     */
    @PublicApi
    public void onCreate(Context context, Context applicationContext, NativeStartupConfiguration startupConfiguration) {
        // This and the other lifecycle methods forward straight to the internal instance with no
        // order check. Calling them in the right order is up to the caller.
        sdkInternal.onCreate(context, applicationContext, startupConfiguration);
    }

    /**
     * Retrieve the current SDK's version
     *
     * @return The SDK version string
     */
    @PublicApi
    public static String getSDKVersion() {
        return EvvivoSDKInternal.getSDKVersion();
    }

    /**
     * Checks if the device is supporting the passed features.
     *
     * @param context  Android application context.
     * @param features all requested features.
     * @return CallStatus informing about if the requested features are available, might contain an EvvivoError.
     */
    @PublicApi
    public static CallStatus isDeviceSupporting(final Context context, final EnumSet<Feature> features)
    {
        // This is static and needs no instance or onCreate. An unsupported device is reported
        // through the returned CallStatus, not by an exception.
        return EvvivoSDKInternal.isDeviceSupporting(context, features);
    }

    /**
     * Resumes the SDK.
     */
    @PublicApi
    public void onResume() {
        sdkInternal.onResume();
    }

    @PublicApi
    public void onPause() {
        sdkInternal.onPause();
    }

    @PublicApi
    public void onDestroy() {
        sdkInternal.onDestroy();
    }

    /**
     * Sets up and returns the GLSurfaceView the SDK renders into.
     */
    @PublicApi
    public GLSurfaceView setupEvvivoGLSurfaceView() {
        return sdkInternal.setupEvvivoGLSurfaceView();
    }

    @PublicApi
    public TrackerManager getTrackerManager() {
        return sdkInternal.getTrackerManager();
    }

    @PublicApi
    public PluginManager getPluginManager() {
        return sdkInternal.getPluginManager();
    }

    @PublicApi
    public CameraManager getCameraManager() {
        return sdkInternal.getCameraManager();
    }


    /**
     * Retrieve the build information of the SDK.
     */
    @PublicApi
    public static SDKBuildInformation getSDKBuildInformation() {
        return EvvivoSDKInternal.getSDKBuildInformation();
    }

    /**
     * Clears the cache and its contents
     */
    @PublicApi
    public void clearCache() {
        // This is an instance-level call, unlike the static deleteRootCacheDirectory.
        sdkInternal.clearCache();
    }

}
