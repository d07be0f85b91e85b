package com.bribetra.sam.ocr.connector;

/**
 * Severity handed to the native logger by its int value. NONE logs nothing; each later constant
 * logs more than the one before it.
 */
public enum LoggerSeverity {
    NONE(0),
    ERROR(1),
    WARNING(2),
    INFO(3),
    DEBUG(4);

    private final int value;

    LoggerSeverity(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
