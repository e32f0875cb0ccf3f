package com.evvivo.common.plugins;

/**
 * Stand-in for the AR SDK's plugin manager. Native plugins are loaded by the SDK's engine, which
 * is not available, so every registration fails and is reported through the error callback.
 */
public class PluginManager {

    public interface ErrorCallback {
        void onError(Exception exception);
    }

    private final String refusal;

    public PluginManager(String refusal) {
        this.refusal = refusal;
    }

    public void registerNativePlugins(String libraryName, String pluginName, ErrorCallback errorCallback) {
        // Every registration here fails at once and calls errorCallback with the stored refusal
        // text.
        errorCallback.onError(new Exception("Plugin " + pluginName + " of " + libraryName + " not loaded: " + refusal));
    }
}
