/*
 * Reads a native SamColorImage back into a new RawImage by taking width times height times four
 * bytes from the start of its buffer; 320x240 gives 307200 bytes. The buffer must hold at least
 * that many.
 */
package com.bribetra.sam.ocr.connector.image;

import com.bribetra.sam.ocr.connector.dto.RawImage;
import com.bribetra.sam.ocr.connector.jnawrapper.struct.SamColorImage;

public class SamColorImageConverter {

    private SamColorImageConverter() {
    }

    public static RawImage convertToRawImage(SamColorImage samColorImage) {
        if (samColorImage == null) {
            throw new IllegalArgumentException("'samColorImage' must not be null");
        }

        int size = samColorImage.width * samColorImage.height * 4; // 4 bytes per pixel
        byte[] bytes = samColorImage.imageArray.getByteArray(0, size);

        return RawImage.of(samColorImage.width, samColorImage.height, bytes);
    }
}
