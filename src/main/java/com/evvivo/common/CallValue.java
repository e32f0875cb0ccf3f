/*
 * Wraps a call's outcome as a success flag, a value of type T and an error.
 */
package com.evvivo.common;

import com.evvivo.common.meta.annotations.JavaBridge;
import com.evvivo.common.meta.annotations.PublicApi;

@PublicApi
@JavaBridge
public interface CallValue<T> {

    @PublicApi
    EvvivoError getError();

    @PublicApi
    boolean isSuccess();

    @PublicApi
    T getValue();
}
