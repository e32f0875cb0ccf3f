package com.evvivo.internal;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.evvivo.NativeStartupConfiguration;
import com.evvivo.camera.CameraManager;
import com.evvivo.common.CallStatus;
import com.evvivo.common.EvvivoError;
import com.evvivo.common.devicesupport.Feature;
import com.evvivo.common.permission.PermissionManager;
import com.evvivo.common.plugins.PluginManager;
import com.evvivo.common.rendering.InternalRendering;
import com.evvivo.common.util.SDKBuildInformation;
import com.evvivo.rendering.ExternalRendering;
import com.evvivo.tracker.TrackerManager;

import java.util.EnumSet;

/**
 * Stand-in for the AR SDK's native engine behind EvvivoSDK (the engine can't be had). onCreate
 * checks the licence key of the startup configuration. This stand-in has no licence server and
 * accepts no key, so the check always refuses; the engine then does not start (no render extension
 * is handed to the app) and the refusal, an EvvivoError, is what the trackers report when the app
 * starts tracking or loads targets, and what plugin registration fails with.
 */
public class EvvivoSDKInternal {

    private static final String TAG = "EvvivoSDK";
    public static final String LICENSE_DOMAIN = "License";
    public static final int LICENSE_REFUSED = 1;

    private final ExternalRendering externalRendering;
    private final CameraManager cameraManager = new CameraManager();
    /**
     * Until onCreate runs, every TrackerManager and PluginManager handed out reports this "not
     * created" error.
     */
    private EvvivoError refusal = new Error("SDK", 0, "The SDK was not created");

    public EvvivoSDKInternal(InternalRendering internalRendering) {
        this.externalRendering = null;
    }

    public EvvivoSDKInternal(ExternalRendering externalRendering) {
        this.externalRendering = externalRendering;
    }

    /**
     * Does nothing in this stub.
     */
    public static void deleteRootCacheDirectory(Context context) {
    }

    public static PermissionManager getPermissionManager() {
        // Creates a new PermissionManager on every call; no instance is shared.
        return new PermissionManager();
    }

    public static String getSDKVersion() {
        return "stand-in";
    }

    public static CallStatus isDeviceSupporting(Context context, EnumSet<Feature> features) {
        // The engine's device checks are not available; the licence check is what keeps it off.
        return new CallStatus(null);
    }

    public static SDKBuildInformation getSDKBuildInformation() {
        return new SDKBuildInformation();
    }

    public void onCreate(Context context, Context applicationContext, NativeStartupConfiguration startupConfiguration) {
        if (!startupConfiguration.isValidOrigin()) {
            refusal = new Error("Startup", 2, "Invalid origin");
        } else {
            refusal = checkLicense(startupConfiguration.getLicenseKey());
        }
        Log.e(TAG, refusal.getFormattedDescription());
    }

    /**
     * Always refuses: no key is accepted by this stand-in.
     */
    private static EvvivoError checkLicense(String licenseKey) {
        return new Error(LICENSE_DOMAIN, LICENSE_REFUSED, licenseKey == null || licenseKey.isEmpty()
                ? "No license key" : "License key not accepted");
    }

    /**
     * The lifecycle calls do nothing in this stub.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public GLSurfaceView setupEvvivoGLSurfaceView() {
        // internal rendering needs the engine
        return null;
    }

    /**
     * Builds a new manager from the refusal current at call time, so a manager obtained before
     * onCreate keeps the "not created" error.
     */
    public TrackerManager getTrackerManager() {
        return new TrackerManager(refusal);
    }

    public PluginManager getPluginManager() {
        // Only the message text is passed on, so plugin errors lose the domain and code.
        return new PluginManager(refusal.getMessage());
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public void clearCache() {
    }

    static class Error implements EvvivoError {

        private final String domain;
        private final int code;
        private final String message;

        Error(String domain, int code, String message) {
            this.domain = domain;
            this.code = code;
            this.message = message;
        }

        @Override
        public String getDescription() {
            return message;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public int getCode() {
            return code;
        }

        @Override
        public EvvivoError getUnderlyingError() {
            return null;
        }

        @Override
        public String getFormattedDescription() {
            return domain + " error " + code + ": " + message;
        }

        @Override
        public String getDomain() {
            return domain;
        }
    }
}
