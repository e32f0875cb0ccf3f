package com.evvivo.common.rendering;

/**
 * Stand-in for the AR SDK's internal-rendering option (the SDK draws into its own view). The app
 * uses external rendering; this type only lets EvvivoSDK's other constructor compile.
 */
public interface InternalRendering {
}
