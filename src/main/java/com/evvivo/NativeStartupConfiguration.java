package com.evvivo;

import androidx.annotation.NonNull;

import com.evvivo.common.meta.annotations.PublicApi;
import com.evvivo.common.rendering.RenderSettings;
import com.evvivo.common.startup.StartupConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Startup options for the native API. isValidOrigin accepts only ORIGIN_UNITY or ORIGIN_DEFAULT,
 * so any other origin string fails validation.
 */
@PublicApi
public class NativeStartupConfiguration extends StartupConfiguration {

    /**
     * Default origin used, when a new NativeStartupConfiguration is instantiated.
     */
    @PublicApi
    public static final String ORIGIN_DEFAULT = "NATIVE_API";

    /**
     * The origin to be used, when the Evvivo SDK is originating from a Unity application.
     */
    @PublicApi
    public static final String ORIGIN_UNITY = "UNITY";

    /**
     * The rendering APIs that are used for rendering. Empty by default.
     */
    @NonNull
    private List<RenderSettings.RenderingAPI> renderingApis = new ArrayList<>();

    /**
     * A flag whether a running camera is ensured on startup.
     */
    private boolean ensureCameraRunningOnStartup = true;

    /**
     * Optional texture id, defaults to 0.
     */
    private int textureId = 0;

    @Override
    public String getDefaultOrigin() {
        return ORIGIN_DEFAULT;
    }

    @PublicApi
    @NonNull
    public List<RenderSettings.RenderingAPI> getRenderingAPI() {
        // This returns the stored list itself, not a copy, so changes made by the caller alter
        // this configuration.
        return renderingApis;
    }

    @PublicApi
    public int getTextureId() {
        return textureId;
    }

    @PublicApi
    public boolean isCameraRunningOnStartupEnsured() {
        return ensureCameraRunningOnStartup;
    }

    @Override
    public boolean isValidOrigin() {
        // The match is exact and case-sensitive. A null origin is rejected before the lookup.
        List<String> acceptableOrigins = new ArrayList<>();
        acceptableOrigins.add(ORIGIN_UNITY);
        acceptableOrigins.add(ORIGIN_DEFAULT);

        String currentOrigin = origin;
        return currentOrigin != null && acceptableOrigins.contains(currentOrigin);
    }

    @PublicApi
    public void setEnsureRunningCameraOnStartup(boolean ensureCameraRunningOnStartup) {
        this.ensureCameraRunningOnStartup = ensureCameraRunningOnStartup;
    }

    @PublicApi
    public void setRenderingAPI(RenderSettings.RenderingAPI... renderingApi) {
        if (renderingApi == null) {
            throw new IllegalArgumentException("RenderingAPI can not be null");
        }
        // Arrays.asList gives a fixed-size list backed by the passed array. Adding to or removing
        // from getRenderingAPI then throws UnsupportedOperationException, and later writes to the
        // caller's array show through. No arguments gives an empty list. A single null element is
        // kept, not rejected.
        this.renderingApis = Arrays.asList(renderingApi);
    }

    @PublicApi
    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }
}
