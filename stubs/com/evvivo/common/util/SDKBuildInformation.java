package com.evvivo.common.util;

/**
 * Stand-in for the AR SDK's build information. The app reads none of it.
 */
public class SDKBuildInformation {
}
