/*
 * Bundles one detection result: document ratio, corner points with confidence, and image quality
 * values.
 */
package com.bribetra.sam.ocr.connector.document

import com.bribetra.sam.ocr.connector.dto.ImageParameters

data class DetectedDocumentWithImageParameters(val documentRatio: Double, val cardCorners: CardCorners,
                                               val imageParameters: ImageParameters)
