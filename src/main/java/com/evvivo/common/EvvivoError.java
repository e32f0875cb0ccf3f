/*
 * Describes a failure by domain, numeric code, message and description, and can point to another
 * error through getUnderlyingError.
 */
package com.evvivo.common;

import com.evvivo.common.meta.annotations.JavaBridge;
import com.evvivo.common.meta.annotations.PublicApi;

@PublicApi
@JavaBridge
public interface EvvivoError {

    /**
     * @return error description
     */
    @PublicApi
    String getDescription();

    @PublicApi
    @JavaBridge
    String getMessage();

    @PublicApi
    @JavaBridge
    int getCode();

    /**
     * Returns a nested EvvivoError, so errors can be walked as a chain one link at a time.
     */
    @PublicApi
    @JavaBridge
    EvvivoError getUnderlyingError();

    @PublicApi
    String getFormattedDescription();

    @PublicApi
    @JavaBridge
    String getDomain();
}
