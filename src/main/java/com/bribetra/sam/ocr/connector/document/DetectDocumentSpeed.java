package com.bribetra.sam.ocr.connector.document;

/**
 * Detection speed, sent to native code by id as the detection options.
 */
public enum DetectDocumentSpeed {
    ACCURATE(0),
    FAST(1);

    private final int id;

    DetectDocumentSpeed(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
