package com.bribetra.sam.ocr.connector.jnawrapper;

/**
 * Turns a native status into an exception: 0 passes, any other status throws.
 */
public final class ErrorCodeChecker {

    private ErrorCodeChecker() {
    }

    public static void check(int errorCode) {
        if (errorCode != 0) {
            throw new SamJnaWrapperException(errorCode);
        }
    }
}
