package com.evvivo.rendering;

import com.evvivo.common.rendering.RenderExtension;

/**
 * Stand-in for the AR SDK's external-rendering option: the app renders, and the SDK hands it the
 * RenderExtension to call from its renderer.
 */
public interface ExternalRendering {

    void onRenderExtensionCreated(RenderExtension renderExtension);
}
