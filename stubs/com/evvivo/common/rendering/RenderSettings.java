package com.evvivo.common.rendering;

/**
 * Stand-in for the AR SDK's render settings. The app sets no rendering API, so the list of APIs
 * is left empty.
 */
public class RenderSettings {

    public enum RenderingAPI {
    }
}
