/*
 * Detects a document in a raw image through the native document library and returns its corners,
 * ratio and image quality values. The public method converts the RawImage to a SamColorImage, and
 * detect then makes one native call that fills output arrays and references. Integer outputs are
 * divided by 1000 before being wrapped. Wrapper errors are rethrown as SamException.
 */
package com.bribetra.sam.ocr.connector.document

import com.bribetra.sam.ocr.connector.SamException
import com.bribetra.sam.ocr.connector.dto.ImageParameters
import com.bribetra.sam.ocr.connector.dto.RawImage
import com.bribetra.sam.ocr.connector.image.RawImageConverter
import com.bribetra.sam.ocr.connector.jnawrapper.SamJnaWrapperException
import com.bribetra.sam.ocr.connector.jnawrapper.document.SamDocumentLibraryAdapter
import com.bribetra.sam.ocr.connector.jnawrapper.struct.SamColorImage
import com.sun.jna.ptr.DoubleByReference
import com.sun.jna.ptr.IntByReference

@Suppress("UNUSED")
class SamDocumentDetector(private val samDocumentLibraryAdapter: SamDocumentLibraryAdapter) : DocumentDetector {

    override fun detectDocumentWithImageParameters(documentImage: RawImage, speed: DetectDocumentSpeed): DetectedDocumentWithImageParameters? {
        try {
            val documentSamColorImage = RawImageConverter.convertToSamColorImage(documentImage)

            return detect(documentSamColorImage, speed)
        } catch (e: SamJnaWrapperException) {
            throw SamException(e)
        }

    }

    private fun detect(documentSamColorImage: SamColorImage, speed: DetectDocumentSpeed): DetectedDocumentWithImageParameters {
        // The native call fills these buffers in place, so they must be sized before the call.
        val cornerCoordinates = IntArray(CORNER_COORDINATES_COUNT)
        val confidences = IntArray(CONFIDENCES_COUNT)

        val documentRatio = DoubleByReference()

        val brightness = IntByReference()
        val sharpness = IntByReference()
        val hotspotsScore = IntByReference()

        // Fills every output in place and returns nothing used here, so all values are read only
        // after this line.
        samDocumentLibraryAdapter.samDetectDocumentCWithImageParameters(documentSamColorImage, speed.getId(), MAX_CANDIDATES, 0,
            0, cornerCoordinates, confidences, documentRatio, brightness, sharpness, hotspotsScore)

        val cornerPoints = CornerCoordinatesConverter.convertToPoints(cornerCoordinates)

        // The native call reports integers scaled by 1000, so a confidence of 850 becomes 0.85.
        val documentDetectionConfidence = confidences[0].toDouble() / SAM_VALUE_SCALE_FACTOR
        val documentCorners = CardCorners.of(cornerPoints, documentDetectionConfidence)

        // The same scaling applies, so a sharpness of 1200 becomes 1.2.
        val imageParameters = ImageParameters.of(brightness.value.toDouble() / SAM_VALUE_SCALE_FACTOR,
            sharpness.value.toDouble() / SAM_VALUE_SCALE_FACTOR, hotspotsScore.value.toDouble() / SAM_VALUE_SCALE_FACTOR)

        // The document ratio is already a double and is passed on without scaling.
        return DetectedDocumentWithImageParameters(documentRatio.value, documentCorners, imageParameters)
    }

    companion object {
        // One candidate is requested, and only confidences[0] is read.
        private const val MAX_CANDIDATES = 1
        private const val CORNER_COORDINATES_COUNT = 8
        private const val CONFIDENCES_COUNT = 2
        private const val SAM_VALUE_SCALE_FACTOR = 1000.0
    }
}
