/*
 * Copies a RawImage into a SamColorImage that the native adapter can read.
 */
package com.bribetra.sam.ocr.connector.image;

import com.bribetra.sam.ocr.connector.dto.RawImage;
import com.bribetra.sam.ocr.connector.jnawrapper.struct.SamColorImage;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

public class RawImageConverter {

    private RawImageConverter() {
    }

    public static SamColorImage convertToSamColorImage(RawImage rawImage) {
        if (rawImage == null) {
            throw new IllegalArgumentException("'rawImage' must not be null");
        }

        // The pixels go into freshly allocated native memory, so native calls that change the
        // buffer leave the RawImage's own array untouched. The buffer is sized by the array's
        // length, not by width and height.
        Pointer imageArrayPointer = new Memory(rawImage.getBytes().length);
        imageArrayPointer.write(0, rawImage.getBytes(), 0, rawImage.getBytes().length);

        SamColorImage samColorImage = new SamColorImage();
        samColorImage.width = rawImage.getWidth();
        samColorImage.height = rawImage.getHeight();
        samColorImage.imageArray = imageArrayPointer;

        return samColorImage;
    }
}
