/*
 * Wraps a sequencer model's raw bytes and, on request, copies them into JNA native memory so they
 * can be handed to native code as a ByteByReference.
 */
package com.bribetra.sam.ocr.connector.document;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;

import org.jetbrains.annotations.NotNull;

public final class SequencerModel {
    private final byte[] bytes;

    private SequencerModel(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("'bytes' must not be null");
        }
        // Rejecting an empty array also keeps toByteReference working, since JNA's Memory refuses
        // a size of zero.
        if (bytes.length == 0) {
            throw new IllegalArgumentException("'bytes.length' must not be 0");
        }
        this.bytes = bytes;
    }

    /**
     * Returns the stored array itself rather than a copy, so writes through it change this model.
     */
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public String toString() {
        return "SequencerModel{" +
                "bytes.length=" + bytes.length +
                '}';
    }

    public static SequencerModel of(@NotNull byte[] bytes) {
        return new SequencerModel(bytes);
    }

    /**
     * convert SequencerModel to ByteByReference reference
     */
    public ByteByReference toByteReference() {
        // Each call allocates a fresh native block and copies the whole array into it. JNA frees
        // the block only after this Memory becomes unreachable, and the returned reference keeps
        // it reachable.
        Pointer pointer = new Memory(bytes.length);
        pointer.write(0, bytes, 0, bytes.length);

        ByteByReference byteByReference = new ByteByReference();
        byteByReference.setPointer(pointer);

        return byteByReference;
    }
}
