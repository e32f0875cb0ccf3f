package com.evvivo.common.meta.annotations;

/**
 * Stand-in for the AR SDK's marker annotation of types and methods its native engine calls across
 * the Java bridge. Marks only; no behaviour.
 */
public @interface JavaBridge {
}
