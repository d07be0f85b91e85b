/*
 * Pairs an image returned by levels adjustment with the info bytes that sharpening later takes;
 * both are held as passed.
 */
package com.bribetra.sam.ocr.connector.dto;

public class EnhancedImage {

    private RawImage rawImage;

    private byte[] info;

    public EnhancedImage(RawImage rawImage, byte[] info) {
        this.rawImage = rawImage;
        this.info = info;
    }

    public RawImage getRawImage() {
        return rawImage;
    }

    public byte[] getInfo() {
        return info;
    }
}
