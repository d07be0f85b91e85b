/*
 * Holds a YUV 420 image as three byte planes plus its size and stride values, which
 * SamRawImageFactory passes to the native converter. The constructor, reached through of, requires
 * a non-null size and exactly three planes. The strides are stored without checks.
 */
package com.bribetra.sam.ocr.connector.image;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class Yuv420Image {

    private final ImageSize imageSize;

    /* YUV 420, planes could be addressed using index, like yuv420.getPlanes().get(0) for Y plane etc */
    private final List<byte[]> planes;

    private final int planeYRowStride;

    /**
     * The U and V planes share this one row stride, and they also share the pixel stride below.
     */
    private final int planeUVRowStride;

    private final int planeUVPixelStride;

    private Yuv420Image(ImageSize imageSize, List<byte[]> planes, int planeYRowStride, int planeUVRowStride, int planeUVPixelStride) {
        if (imageSize == null) {
            throw new IllegalArgumentException("'imageSize' must not be null");
        }
        if (planes == null) {
            throw new IllegalArgumentException("'planes' must not be null");
        }
        if (planes.size() != 3) {
            throw new IllegalArgumentException("'planes.size()' must be equal 3");
        }

        this.imageSize = imageSize;
        // The list and its arrays are kept as passed, not copied, so later changes by the caller
        // show through getPlanes.
        this.planes = planes;
        this.planeYRowStride = planeYRowStride;
        this.planeUVRowStride = planeUVRowStride;
        this.planeUVPixelStride = planeUVPixelStride;
    }

    @NotNull
    public ImageSize getImageSize() {
        return imageSize;
    }

    @NotNull
    public List<byte[]> getPlanes() {
        return planes;
    }

    public int getPlaneYRowStride() {
        return planeYRowStride;
    }

    public int getPlaneUVRowStride() {
        return planeUVRowStride;
    }

    public int getPlaneUVPixelStride() {
        return planeUVPixelStride;
    }

    @NotNull
    public static Yuv420Image of(@NotNull ImageSize imageSize, @NotNull List<byte[]> planes, int planeYRowStride, int planeUVRowStride, int planeUVPixelStride) {
        return new Yuv420Image(imageSize, planes, planeYRowStride, planeUVRowStride, planeUVPixelStride);
    }
}
