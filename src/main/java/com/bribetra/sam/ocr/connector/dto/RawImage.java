/*
 * Holds an image as a width, a height and a byte array of four bytes per pixel, checked once on
 * construction through the static factory.
 */
package com.bribetra.sam.ocr.connector.dto;

public class RawImage {
    private final int width;
    private final int height;
    private final byte[] bytes;

    private RawImage(int width, int height, byte[] bytes) {
        if (width <= 0) throw new IllegalArgumentException("'width' must not be <= 0");
        if (height <= 0) throw new IllegalArgumentException("'height' must not be <= 0");
        if (bytes == null) throw new IllegalArgumentException("'bytes' must not be null");
        // A 2x3 image needs 2*3*4 = 24 bytes; any other length is rejected.
        if (bytes.length != width*height*4) throw new IllegalArgumentException("'bytes.length' must equals 'width * height * 4'");
        this.width = width;
        this.height = height;
        // The caller's array is stored as passed, not copied.
        this.bytes = bytes;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getBytes() {
        // Returns the stored array itself, so writes through it change this image's bytes.
        return bytes;
    }

    @Override
    public String toString() {
        return "RawImage{" +
                "width=" + width +
                ", height=" + height +
                ", bytes.length=" + bytes.length +
                '}';
    }

    public static RawImage of(int width, int height, byte[] bytes) {
        return new RawImage(width, height, bytes);
    }
}
