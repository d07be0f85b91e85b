package com.bribetra.sam.ocr.connector.image;

import com.bribetra.sam.ocr.connector.dto.RawImage;

/**
 * Creates an RGBA RawImage from camera YUV 420 planes.
 */
public interface RawImageFactory {

    RawImage create(Yuv420Image yuv420Image, ImageRotation rotation, boolean mirror);
}
