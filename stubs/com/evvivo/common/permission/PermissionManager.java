package com.evvivo.common.permission;

/**
 * Stand-in for the AR SDK's permission manager. The app only obtains it; the engine that would ask
 * for permissions through it is not available.
 */
public class PermissionManager {
}
