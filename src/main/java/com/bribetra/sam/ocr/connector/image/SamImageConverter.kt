/*
 * Converts a source image into a RawImage through the SAM common library. The source bytes are
 * wrapped in a buffer and a native target of the same width and height is allocated. The library
 * fills that target while applying the rotation and mirroring, and the filled target is then read
 * back into a RawImage.
 */
package com.bribetra.sam.ocr.connector.image

import com.bribetra.sam.ocr.connector.SamException
import com.bribetra.sam.ocr.connector.dto.Image
import com.bribetra.sam.ocr.connector.dto.RawImage
import com.bribetra.sam.ocr.connector.jnawrapper.SamCommonLibraryAdapter
import com.bribetra.sam.ocr.connector.jnawrapper.SamJnaWrapperException
import java.nio.ByteBuffer

/**
 * SAM library implementation of the [ImageConverter].
 */
class SamImageConverter(
    private val samCommonLibraryAdapter: SamCommonLibraryAdapter
) : ImageConverter {

    override fun convertToRawImage(
        sourceImage: Image,
        rotation: ImageRotation,
        mirror: Boolean
    ): RawImage {
        val sourceImageBuffer = ByteBuffer.wrap(sourceImage.bytes, 0, sourceImage.bytes.size)
        // The target takes 4 bytes per pixel, so a 640x480 source gets 1,228,800 bytes.
        val targetSamColorImage = createTargetSamColorImage(sourceImage.width, sourceImage.height)
        try {
            samCommonLibraryAdapter.samConvertImage(
                sourceImageBuffer,
                sourceImage.width,
                sourceImage.height,
                sourceImage.format.id,
                rotation.id,
                if (mirror) 1 else 0,
                targetSamColorImage
            )
            return SamColorImageConverter.convertToRawImage(targetSamColorImage)
        } catch (e: SamJnaWrapperException) {
            // Wrapper failures reach callers only as SamException.
            throw SamException(e)
        }
    }
}
