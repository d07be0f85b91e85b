/*
 * Holds an image's dimensions, pixel format and raw bytes. It is built only through of, and its
 * constructor rejects non-positive sizes and a null format or byte array.
 */
package com.bribetra.sam.ocr.connector.dto;

import org.jetbrains.annotations.NotNull;

public class Image {

    /**
     * NV21 is the only format, and its id 1 is the value getId exposes.
     */
    public enum Format {

        NV21(1);

        private final int id;

        Format(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    private final int width;
    private final int height;
    private final Format format;
    private final byte[] bytes;

    private Image(int width, int height, Format format, byte[] bytes) {
        if (width <= 0) {
            throw new IllegalArgumentException("'width' must not be <= 0");
        }
        if (height <= 0) {
            throw new IllegalArgumentException("'height' must not be <= 0");
        }
        if (format == null) {
            throw new IllegalArgumentException("'format' must not be null");
        }
        // The byte array is stored as passed, and getBytes returns the same reference, so later
        // changes by the caller stay visible.
        if (bytes == null) {
            throw new IllegalArgumentException("'bytes' must not be null");
        }

        this.width = width;
        this.height = height;
        this.format = format;
        this.bytes = bytes;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Format getFormat() {
        return format;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public String toString() {
        return "Image{" +
                "width=" + width +
                ", height=" + height +
                ", format=" + format +
                ", bytes.length=" + bytes.length +
                '}';
    }

    public static Image of(int width, int height, @NotNull Format format, @NotNull byte[] bytes) {
        return new Image(width, height, format, bytes);
    }
}
