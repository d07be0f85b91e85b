package com.bribetra.sam.ocr.connector.document;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * A matching or alignment template made by native code. Templates are equal when their bytes
 * are, so a template can be looked up in a map by a copy of it.
 */
public final class Template {
    private final byte[] bytes;

    private Template(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("'bytes' must not be null");
        }
        if (bytes.length == 0) {
            throw new IllegalArgumentException("'bytes.length' must not be 0");
        }

        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Arrays.equals(bytes, ((Template) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return "Template{" +
                "bytes.length=" + bytes.length +
                '}';
    }

    @NotNull
    public static Template of(@NotNull byte[] bytes) {
        return new Template(bytes);
    }
}
