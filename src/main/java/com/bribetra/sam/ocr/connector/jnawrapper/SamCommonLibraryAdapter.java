/*
 * Thin adapter over SamLibrary. Each method forwards its arguments unchanged to the native
 * function of the same name and passes the status to ErrorCodeChecker, which throws
 * SamJnaWrapperException for any non-zero value. It holds no state besides the library and adds no
 * argument checks, so ranges and buffer sizes are left to the native side.
 */
package com.bribetra.sam.ocr.connector.jnawrapper;

import com.bribetra.sam.ocr.connector.jnawrapper.struct.SamColorImage;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;

/**
 * Wraps each native call of SamLibrary one-to-one and hands the returned status to
 * ErrorCodeChecker. Results reach the caller through the objects it passes in.
 */
public final class SamCommonLibraryAdapter {

    /**
     * Not null-checked; a null library shows up only as a NullPointerException on the first call.
     */
    private final SamLibrary samLibrary;

    public SamCommonLibraryAdapter(final SamLibrary samLibrary) {
        this.samLibrary = samLibrary;
    }

    public void samInit() {
        final int result = samLibrary.samInit();
        // Status 0 returns normally, and any other status is thrown with its code, so a caller
        // never continues past a failed native call.
        ErrorCodeChecker.check(result);
    }

    public void samSetLogger(final String fileName, final int severity) {
        final int result = samLibrary.samSetLogger(fileName, severity);
        ErrorCodeChecker.check(result);
    }

    public void samResizeC(final SamColorImage sourceImage, final SamColorImage targetImage) {
        final int result = samLibrary.samResizeC(sourceImage, targetImage);
        // A failed resize throws before the caller can go on to use targetImage.
        ErrorCodeChecker.check(result);
    }

    public void samConvertImage(final ByteBuffer imageData, final int width, final int height, final int format, final int rotation, final int mirror, final SamColorImage targetImage) {
        // The format, rotation and mirror values pass through as raw ints with no range check
        // here.
        final int result = samLibrary.samConvertImage(imageData, width, height, format, rotation, mirror, targetImage);
        ErrorCodeChecker.check(result);
    }

    public void samCropC(final SamColorImage sourceImage, final int x, final int y, final SamColorImage targetImage, final double resizeRatio, final int options) {
        // resizeRatio and options are forwarded as given, so zero or negative values reach native
        // code unchanged.
        final int result = samLibrary.samCropC(sourceImage, x, y, targetImage, resizeRatio, options);
        ErrorCodeChecker.check(result);
    }

    public void samLevelsAdjustment(final SamColorImage image, final byte[] info, final int options) {
        // The info array is handed to native code as given, with no length or null check.
        final int result = samLibrary.samLevelsAdjustment(image, info, options);
        ErrorCodeChecker.check(result);
    }

    public void samSharpenImage(final SamColorImage image, final byte[] info, final int options) {
        final int result = samLibrary.samSharpenImage(image, info, options);
        ErrorCodeChecker.check(result);
    }

    public void samConvertImage_YUV_420_888(final Pointer planeY, final Pointer planeU, final Pointer planeV, final int width, final int height, final int planeYRowStride, final int planeUVRowStride, final int planeUVPixelStride, final int rotation, final int mirror, final SamColorImage targetImage) {
        // Plane pointers and strides are forwarded untouched; the Java side does not check them
        // against width and height.
        final int result = samLibrary.samConvertImage_YUV_420_888(planeY, planeU, planeV, width, height, planeYRowStride, planeUVRowStride, planeUVPixelStride, rotation, mirror, targetImage);
        ErrorCodeChecker.check(result);
    }
}
