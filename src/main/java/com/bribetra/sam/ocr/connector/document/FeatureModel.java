package com.bribetra.sam.ocr.connector.document;

import com.sun.jna.ptr.ByteByReference;

import org.jetbrains.annotations.NotNull;

/**
 * Holds a non-empty model blob for native code. The array is stored and returned without copying.
 */
public final class FeatureModel {
    private final SequencerModel blob;

    private FeatureModel(byte[] bytes) {
        // SequencerModel holds a model blob under the same rules: it checks the bytes and copies them
        // into native memory for each call.
        this.blob = SequencerModel.of(bytes);
    }

    public byte[] getBytes() {
        return blob.getBytes();
    }

    @Override
    public String toString() {
        return "FeatureModel{" +
                "bytes.length=" + blob.getBytes().length +
                '}';
    }

    public static FeatureModel of(@NotNull byte[] bytes) {
        return new FeatureModel(bytes);
    }

    /**
     * convert FeatureModel to ByteByReference reference; keep the reference alive while native code reads it
     */
    public ByteByReference toByteReference() {
        return blob.toByteReference();
    }
}
