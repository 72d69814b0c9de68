/*
 * Unchecked exception that carries a message, a cause, or both, for failures that callers are not
 * forced to handle.
 */
package com.ai.aif.hrf.client.exception;

public class HRFRuntimeException extends RuntimeException {

    public HRFRuntimeException(String e) {
        super(e);
    }

    public HRFRuntimeException(Throwable e) {
        super(e);
    }

    public HRFRuntimeException(String message,
                               Throwable cause) {
        super(message, cause);
    }
}
