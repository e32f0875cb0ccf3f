package com.evvivo.camera;

import com.evvivo.common.EvvivoError;
import com.evvivo.common.meta.annotations.JavaBridge;
import com.evvivo.common.meta.annotations.PublicApi;

@PublicApi
@JavaBridge
public interface CameraManagerListener {

    /**
     * Callback on camera error
     */
    @PublicApi
    @JavaBridge
    void onError(EvvivoError error);

    /**
     * Callback for when the camera was acquired
     */
    @PublicApi
    @JavaBridge
    void onCameraOpen();

    /**
     * Callback for when the camera was released
     */
    @PublicApi
    @JavaBridge
    void onCameraReleased();
}
