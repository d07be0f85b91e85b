package com.bribetra.sam.ocr.connector.jnawrapper;

import com.bribetra.sam.ocr.connector.jnawrapper.struct.SamColorImage;
import com.sun.jna.Library;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;

/**
 * Native entry points shared by every part of the library: initialization, logging and image
 * processing. Every method returns an int status code; SamCommonLibraryAdapter checks it.
 */
public interface SamLibrary extends Library {

    int samInit();
    int samSetLogger(String fileName, int severity);
    int samResizeC(SamColorImage sourceImage, SamColorImage targetImage);
    int samConvertImage(ByteBuffer imageData, int width, int height, int format, int rotation, int mirror, SamColorImage targetImage);
    int samCropC(SamColorImage sourceImage, int x, int y, SamColorImage targetImage, double resizeRatio, int options);
    int samLevelsAdjustment(SamColorImage image, byte[] info, int options);
    int samSharpenImage(SamColorImage image, byte[] info, int options);
    int samConvertImage_YUV_420_888(Pointer planeY, Pointer planeU, Pointer planeV, int width, int height, int planeYRowStride, int planeUVRowStride, int planeUVPixelStride, int rotation, int mirror, SamColorImage targetImage);
}
