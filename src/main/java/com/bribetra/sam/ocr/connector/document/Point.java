/*
 * Immutable pair of integer coordinates with no checks, so negative values and points outside an
 * image are allowed.
 */
package com.bribetra.sam.ocr.connector.document;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

/**
 * A pixel position in an image.
 */
public final class Point {
    private final int x;
    private final int y;

    /**
     * Any int is accepted for either coordinate.
     */
    private Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    @NotNull
    public static Point of(int x, int y) {
        return new Point(x, y);
    }
}
