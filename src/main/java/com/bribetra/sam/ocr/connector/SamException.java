/*
 * Unchecked wrapper for adapter failures that keeps the adapter's message and turns its integer
 * code into an ErrorCode, which may be UNKNOWN.
 */
package com.bribetra.sam.ocr.connector;

import com.bribetra.sam.ocr.connector.jnawrapper.SamJnaWrapperException;

public class SamException extends RuntimeException {

    private final ErrorCode errorCode;

    public SamException(SamJnaWrapperException e) {
        super(e.getMessage());
        this.errorCode = ErrorCode.of(e.getErrorCode());
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
