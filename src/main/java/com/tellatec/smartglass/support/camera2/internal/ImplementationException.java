/*
 * Unchecked, so internal consistency errors propagate without being declared; the optional cause
 * is kept for the stack trace.
 */
package com.tellatec.smartglass.support.camera2.internal;

/**
 * An inconsistency inside the support library, such as an unknown implementation provider or a
 * key whose value types don't match.
 */
public class ImplementationException extends RuntimeException {
    public ImplementationException(String message) {
        super(message);
    }

    public ImplementationException(String message, Throwable cause) {
        super(message, cause);
    }
}
