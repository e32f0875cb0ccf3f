/*
 * Status values whose error codes are 1000 plus their declared position: NotInitialized 1000,
 * NoPlaneFound 1001.
 */
package com.evvivo.common.arcore.internal;

public enum ArcoreStatus {
    NotInitialized,
    NoPlaneFound,
    ;

    public static final String ARCORE_PACKAGE = "com.evvivo.arcore";

    /**
     * Reordering or inserting constants shifts the codes after them.
     */
    public int getErrorCode() {
        return 1000 + this.ordinal();
    }
}
