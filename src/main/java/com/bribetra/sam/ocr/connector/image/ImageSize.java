/*
 * Holds a pixel width and height, both forced positive by the constructor reached through of.
 * SamRawImageFactory uses it to size the converted image's buffer of four bytes per pixel.
 */
package com.bribetra.sam.ocr.connector.image;

import org.jetbrains.annotations.NotNull;

public final class ImageSize {

    private final int width;

    private final int height;

    private ImageSize(int width, int height) {
        if (width <= 0) {
            throw new IllegalArgumentException("'width' must not be <= 0");
        }
        if (height <= 0) {
            throw new IllegalArgumentException("'height' must not be <= 0");
        }

        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @NotNull
    public static ImageSize of(int width, int height) {
        return new ImageSize(width, height);
    }
}
