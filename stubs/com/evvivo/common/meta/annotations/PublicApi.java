package com.evvivo.common.meta.annotations;

/**
 * Stand-in for the AR SDK's marker annotation of its public API (the SDK's engine and this part of
 * its API are not available). Marks only; no behaviour.
 */
public @interface PublicApi {
}
