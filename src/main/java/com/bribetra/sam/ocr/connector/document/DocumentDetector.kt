package com.bribetra.sam.ocr.connector.document

import com.bribetra.sam.ocr.connector.dto.RawImage

/**
 * The result is nullable, so callers must handle the case where no detection is returned.
 */
interface DocumentDetector {

    /**
     * Detects document and image parameters (for example sharpness, brightness...)
     * @param documentImage
     * @param speed
     *
     * @return Detected document with image parameters
     */
    fun detectDocumentWithImageParameters(documentImage: RawImage, speed: DetectDocumentSpeed): DetectedDocumentWithImageParameters?
}
