/*
 * Implements the enhancement contract on the native adapter. Each call copies the input into
 * native memory, has the adapter process that copy with OPTIONS, and reads the same buffer back
 * into a new RawImage, so the caller's image is not changed. adjustLevels also returns a 32-byte
 * info buffer that the adapter fills, to be handed to sharpenImage; adapter failures surface as
 * SamException.
 */
package com.bribetra.sam.ocr.connector.image;

import com.bribetra.sam.ocr.connector.SamException;
import com.bribetra.sam.ocr.connector.dto.EnhancedImage;
import com.bribetra.sam.ocr.connector.dto.RawImage;
import com.bribetra.sam.ocr.connector.jnawrapper.SamCommonLibraryAdapter;
import com.bribetra.sam.ocr.connector.jnawrapper.SamJnaWrapperException;
import com.bribetra.sam.ocr.connector.jnawrapper.struct.SamColorImage;

import org.jetbrains.annotations.NotNull;

public class SamImageEnhancer implements ImageEnhancer {

    /**
     * Sent as the options argument to both native operations.
     */
    private static final int OPTIONS = 0;

    private final SamCommonLibraryAdapter samCommonLibraryAdapter;

    public SamImageEnhancer(SamCommonLibraryAdapter samCommonLibraryAdapter) {
        this.samCommonLibraryAdapter = samCommonLibraryAdapter;
    }

    @NotNull
    @Override
    public EnhancedImage adjustLevels(@NotNull RawImage rawImage) {
        if (rawImage == null) {
            throw new IllegalArgumentException("'rawImage' must not be null");
        }

        try {
            return adjustLevelsInternal(rawImage);
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        }
    }

    @NotNull
    @Override
    public RawImage sharpenImage(@NotNull RawImage rawImage, @NotNull byte[] info) {
        if (rawImage == null) {
            throw new IllegalArgumentException("'rawImage' must not be null");
        }

        try {
            return sharpenImageInternal(rawImage, info);
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        }
    }

    private EnhancedImage adjustLevelsInternal(RawImage rawImage) {
        SamColorImage samColorImage = RawImageConverter.convertToSamColorImage(rawImage);

        // filled by the levels adjustment, later passed to sharpenImage
        byte[] info = new byte[32];

        // The adapter works on the native copy and on the info array in place. The result is read
        // from samColorImage afterwards, not taken from a return value.
        samCommonLibraryAdapter.samLevelsAdjustment(samColorImage, info, OPTIONS);

        return new EnhancedImage(convertToRawImage(samColorImage), info);
    }

    private RawImage sharpenImageInternal(RawImage rawImage, byte[] info) {
        SamColorImage samColorImage = RawImageConverter.convertToSamColorImage(rawImage);

        // Follows the same in-place pattern as levels adjustment, with the caller's info bytes
        // passed through unchanged.
        samCommonLibraryAdapter.samSharpenImage(samColorImage, info, OPTIONS);

        return convertToRawImage(samColorImage);
    }

    private RawImage convertToRawImage(SamColorImage samColorImage) {
        return SamColorImageConverter.convertToRawImage(samColorImage);
    }
}
