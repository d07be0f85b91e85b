/*
 * Crops a region out of a RawImage through the SAM common library. The source is turned into a
 * native color image, and a target sized to the rectangle is allocated. The library copies the
 * region starting at the rectangle's x and y, applying the resize ratio, and the target is read
 * back into a RawImage.
 */
package com.bribetra.sam.ocr.connector.image

import com.bribetra.sam.ocr.connector.SamException
import com.bribetra.sam.ocr.connector.dto.RawImage
import com.bribetra.sam.ocr.connector.dto.Rectangle
import com.bribetra.sam.ocr.connector.jnawrapper.SamCommonLibraryAdapter
import com.bribetra.sam.ocr.connector.jnawrapper.SamJnaWrapperException

/**
 * SAM library implementation of the [ImageCropper].
 */
class SamImageCropper(
    private val samCommonLibraryAdapter: SamCommonLibraryAdapter
) : ImageCropper {

    override fun crop(
        rawImage: RawImage,
        rectangle: Rectangle,
        resizeRatio: Double
    ): RawImage {
        // This check runs before the try block, so a zero or negative ratio throws
        // IllegalArgumentException rather than SamException.
        require(resizeRatio > 0.0) { "'resizeRatio' must be greater than 0.0" }

        try {
            val sourceSamColorImage = RawImageConverter.convertToSamColorImage(rawImage)
            val targetSamColorImage = createTargetSamColorImage(rectangle.width, rectangle.height)

            samCommonLibraryAdapter.samCropC(
                sourceSamColorImage,
                rectangle.x,
                rectangle.y,
                targetSamColorImage,
                resizeRatio,
                0
            )

            return SamColorImageConverter.convertToRawImage(targetSamColorImage)
        } catch (e: SamJnaWrapperException) {
            throw SamException(e)
        }
    }
}
