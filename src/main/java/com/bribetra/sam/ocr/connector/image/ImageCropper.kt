package com.bribetra.sam.ocr.connector.image

import com.bribetra.sam.ocr.connector.dto.RawImage
import com.bribetra.sam.ocr.connector.dto.Rectangle

/**
 * Allows for cropping an image from [RawImage] and returns another.
 */
interface ImageCropper {
    /**
     * Returns the cropped source [RawImage] into another [RawImage].
     *
     * @param rawImage a source image
     * @param rectangle a crop rectangle
     * @param resizeRatio a resize ratio
     * @return the cropped source [RawImage]
     */
    fun crop(
        rawImage: RawImage,
        rectangle: Rectangle,
        resizeRatio: Double
    ): RawImage
}
