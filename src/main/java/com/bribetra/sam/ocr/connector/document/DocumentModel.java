package com.bribetra.sam.ocr.connector.document;

import com.bribetra.sam.ocr.connector.dto.RawImage;
import com.sun.jna.Pointer;

/**
 * A native document model with the image it was made from. getDetectedDocument is null for a
 * model of a wild image, and getMetadata is null until metadata is set.
 */
public interface DocumentModel {

    Pointer getModel();

    RawImage getImage();

    DetectedDocument getDetectedDocument();

    DocumentMetadata getMetadata();
}
