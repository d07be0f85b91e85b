/*
 * Entry point to the native common library through the adapter: constructing it initializes the
 * library, after which the logger can be set and images resized. Every adapter failure is rethrown
 * as the unchecked SamException, which carries the native error code. Resizing copies the source
 * into native memory, allocates a target buffer of four bytes per pixel, lets the adapter fill it,
 * then copies the result back into a new RawImage.
 */
package com.bribetra.sam.ocr.connector;

import com.bribetra.sam.ocr.connector.dto.RawImage;
import com.bribetra.sam.ocr.connector.image.RawImageConverter;
import com.bribetra.sam.ocr.connector.image.SamColorImageConverter;
import com.bribetra.sam.ocr.connector.jnawrapper.SamCommonLibraryAdapter;
import com.bribetra.sam.ocr.connector.jnawrapper.SamJnaWrapperException;
import com.bribetra.sam.ocr.connector.jnawrapper.struct.SamColorImage;
import com.sun.jna.Memory;

public final class SamCommon {

    private final SamCommonLibraryAdapter samCommonLibraryAdapter;

    public SamCommon(SamCommonLibraryAdapter samCommonLibraryAdapter) {
        this.samCommonLibraryAdapter = samCommonLibraryAdapter;

        // samInit runs once per instance, before any other adapter call; if it fails, construction
        // is aborted.
        try {
            this.samCommonLibraryAdapter.samInit();

        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        }
    }

    public void setLogger(String fileName, LoggerSeverity severity) {
        try {
            // A null severity is sent as LoggerSeverity.NONE rather than rejected.
            if (severity != null) {
                samCommonLibraryAdapter.samSetLogger(fileName, severity.getValue());
            } else {
                samCommonLibraryAdapter.samSetLogger(fileName, LoggerSeverity.NONE.getValue());
            }
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        }
    }

    /**
     * resize image to the new size. rawImage is not modified. the result is a new image
     *
     * @param rawImage
     * @param targetWidth
     * @param targetHeight
     * @return resized image
     */
    public RawImage resize(RawImage rawImage, int targetWidth, int targetHeight) {
        if (rawImage == null) {
            throw new IllegalArgumentException("'rawImage' must not be null");
        }
        if (targetWidth <= 0) {
            throw new IllegalArgumentException("'targetWidth' must be greater than 0");
        }
        if (targetHeight <= 0) {
            throw new IllegalArgumentException("'targetHeight' must be greater than 0");
        }

        try {
            SamColorImage sourceSamColorImage = RawImageConverter.convertToSamColorImage(rawImage);
            SamColorImage targetSamColorImage = getTargetSamColorImage(targetWidth, targetHeight);

            samCommonLibraryAdapter.samResizeC(sourceSamColorImage, targetSamColorImage);

            return SamColorImageConverter.convertToRawImage(targetSamColorImage);

        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        }
    }

    /**
     * resize image to the new size. rawImage is not modified. the result is a new image
     *
     * @param rawImage
     * @param scale scale must be greater than 0.0
     * @return resized image
     */
    public RawImage resize(RawImage rawImage, double scale) {
        if (rawImage == null) {
            throw new IllegalArgumentException("'rawImage' must not be null");
        }
        if (scale <= 0.0) {
            throw new IllegalArgumentException("'scale' must be greater than 0.0");
        }

        // Each side is scaled and truncated toward zero, so 640x480 at 0.5 gives 320x240. A scale
        // small enough to truncate a side to 0, such as 0.001 on 480, fails in the other
        // overload's positive-size check.
        int targetWidth = (int) (rawImage.getWidth() * scale);
        int targetHeight = (int) (rawImage.getHeight() * scale);

        return resize(rawImage, targetWidth, targetHeight);
    }

    public SamColorImage getTargetSamColorImage(int width, int height) {
        SamColorImage targetSamColorImage = new SamColorImage();
        targetSamColorImage.width = width;
        targetSamColorImage.height = height;

        // Four bytes per pixel. The 4L literal makes the product a long, so the byte count is
        // computed without int overflow. Width and height are not checked here.
        targetSamColorImage.imageArray = new Memory(4L * width * height);

        return targetSamColorImage;
    }

}
