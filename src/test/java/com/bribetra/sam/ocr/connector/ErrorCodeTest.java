/*
 * Checks that ErrorCode.of accepts a code that no Name lists: the result carries the UNKNOWN name
 * and still reports the number it was given, here 6.
 */
package com.bribetra.sam.ocr.connector;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ErrorCodeTest {

    @Test
    void aCodeThatNoNameListsIsUnknownAndKept() {
        ErrorCode errorCode = ErrorCode.of(6);

        assertEquals(ErrorCode.Name.UNKNOWN, errorCode.getName());
        assertEquals(6, errorCode.getCode());
    }
}
