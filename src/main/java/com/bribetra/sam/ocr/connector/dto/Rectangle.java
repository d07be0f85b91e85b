/*
 * Immutable pixel area whose constructor enforces the minimum size; the position is unchecked and
 * may be negative.
 */
package com.bribetra.sam.ocr.connector.dto;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

/**
 * An area of an image in pixels: its top-left corner and its size, which must be at least 1.
 */
public final class Rectangle {
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    /**
     * Both sizes are checked before any field is set. Rectangle.of(0, 0, 0, 5) throws on width,
     * while Rectangle.of(-3, -3, 1, 1) is accepted.
     */
    private Rectangle(int x, int y, int width, int height) {
        if (width <= 0) {
            throw new IllegalArgumentException("'width' must not be <= 0");
        }
        if (height <= 0) {
            throw new IllegalArgumentException("'height' must not be <= 0");
        }

        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    /**
     * The only way to build one, so every instance has passed the size checks.
     */
    @NotNull
    public static Rectangle of(int x, int y, int width, int height) {
        return new Rectangle(x, y, width, height);
    }
}
