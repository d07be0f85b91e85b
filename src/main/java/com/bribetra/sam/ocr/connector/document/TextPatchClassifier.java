/*
 * Wraps the raw bytes of a text patch classifier model and can copy them into newly allocated
 * native memory as a ByteByReference for JNA calls.
 */
package com.bribetra.sam.ocr.connector.document;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;

import org.jetbrains.annotations.NotNull;

public final class TextPatchClassifier {

    private final byte[] bytes;

    private TextPatchClassifier(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("'bytes' must not be null");
        }
        // Rejecting empty arrays also keeps toByteReference from asking JNA's Memory for zero
        // bytes, which it refuses.
        if (bytes.length == 0) {
            throw new IllegalArgumentException("'bytes.length' must not be 0");
        }

        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public String toString() {
        return "KieModel{" +
                "bytes.length=" + bytes.length +
                '}';
    }

    public static TextPatchClassifier of(@NotNull byte[] bytes) {
        return new TextPatchClassifier(bytes);
    }

    /**
     * convert TextPatchClassifier to ByteByReference reference
     */
    public ByteByReference toByteReference() {
        // Every call makes a separate native copy, so later edits to the Java array through
        // getBytes() do not reach copies already made.
        Pointer pointer = new Memory(bytes.length);
        pointer.write(0, bytes, 0, bytes.length);

        ByteByReference byteByReference = new ByteByReference();
        byteByReference.setPointer(pointer);

        return byteByReference;
    }
}
