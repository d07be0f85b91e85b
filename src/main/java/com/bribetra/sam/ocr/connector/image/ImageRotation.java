package com.bribetra.sam.ocr.connector.image;

/**
 * Clockwise turns, sent to native code by id. The declaration order 0, 90, 180, 270 is also the
 * order of the native matching-score slots.
 */
public enum ImageRotation {
    ROTATION_0(0),
    ROTATION_90(90),
    ROTATION_180(180),
    ROTATION_270(270);

    private final int id;

    ImageRotation(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
