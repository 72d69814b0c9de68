/*
 * Checked exception carrying a message and, optionally, a wrapped cause.
 */
package com.ai.aif.hrf.client.exception;

public class HRFException extends Exception {

    public HRFException(String msg) {
        super(msg);
    }

    public HRFException(String msg, Exception e) {
        super(msg, e);
    }

}
