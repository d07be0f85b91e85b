package com.bribetra.sam.ocr.connector.image

import com.bribetra.sam.ocr.connector.dto.Image
import com.bribetra.sam.ocr.connector.dto.RawImage

/**
 * Allows conversions of an [Image] to a [RawImage].
 */
interface ImageConverter {
    /**
     * Converts the source [Image] to a [RawImage].
     *
     * @param sourceImage a source image
     * @param rotation a rotation
     * @param mirror whether the image should be mirrored
     */
    fun convertToRawImage(
        sourceImage: Image,
        rotation: ImageRotation,
        mirror: Boolean
    ): RawImage
}
