package com.bribetra.sam.ocr.connector.jnawrapper;

/**
 * Unchecked failure of a native call, carrying the status code the call returned.
 */
public class SamJnaWrapperException extends RuntimeException {

    private final int errorCode;

    public SamJnaWrapperException(int errorCode) {
        super("Native call failed with error code " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
