/*
 * Builds a RawImage from a three-plane YUV 420 image through the native adapter. The Y, U and V
 * planes (list indices 0, 1 and 2) are each copied into their own native buffer. A target buffer
 * of four bytes per pixel is allocated at the source width and height, and the adapter converts
 * into it using the strides, the rotation's id and a 0/1 mirror flag. The filled target is then
 * copied back into a new RawImage, and adapter failures surface as SamException.
 */
package com.bribetra.sam.ocr.connector.image;

import com.bribetra.sam.ocr.connector.SamException;
import com.bribetra.sam.ocr.connector.dto.RawImage;
import com.bribetra.sam.ocr.connector.jnawrapper.SamCommonLibraryAdapter;
import com.bribetra.sam.ocr.connector.jnawrapper.SamJnaWrapperException;
import com.bribetra.sam.ocr.connector.jnawrapper.struct.SamColorImage;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

public class SamRawImageFactory implements RawImageFactory {

    private final SamCommonLibraryAdapter samCommonLibraryAdapter;

    public SamRawImageFactory(SamCommonLibraryAdapter samCommonLibraryAdapter) {
        this.samCommonLibraryAdapter = samCommonLibraryAdapter;
    }

    @Override
    public RawImage create(Yuv420Image yuv420Image, ImageRotation rotation, boolean mirror) {
        if (yuv420Image == null) {
            throw new IllegalArgumentException("'yuv420Image' must not be null");
        }
        if (rotation == null) {
            throw new IllegalArgumentException("'rotation' must not be null");
        }

        // The null checks above must come first, because createSamColorImage and the steps after
        // it dereference both arguments without checking.
        SamColorImage targetSamColorImage = createSamColorImage(yuv420Image, rotation, mirror);

        return SamColorImageConverter.convertToRawImage(targetSamColorImage);
    }

    private SamColorImage createSamColorImage(Yuv420Image yuv420Image, ImageRotation rotation, boolean mirror) {
        Pointer planeYPointer = createPointer(yuv420Image.getPlanes().get(0));
        Pointer planeUPointer = createPointer(yuv420Image.getPlanes().get(1));
        Pointer planeVPointer = createPointer(yuv420Image.getPlanes().get(2));

        // The target is sized from the source image's width and height at 4 bytes per pixel, so
        // 640x480 gives 1228800 bytes.
        SamColorImage targetSamColorImage = createEmptySamColorImage(yuv420Image.getImageSize());

        return createSamColorImageSafely(
                planeYPointer,
                planeUPointer,
                planeVPointer,
                yuv420Image.getImageSize(),
                yuv420Image.getPlaneYRowStride(),
                yuv420Image.getPlaneUVRowStride(),
                yuv420Image.getPlaneUVPixelStride(),
                rotation,
                mirror,
                targetSamColorImage
        );
    }

    private Pointer createPointer(byte[] bytes) {
        // Copies the whole array into new native memory. The adapter reads that copy, so the Java
        // plane arrays are not shared with native code.
        Pointer pointer = new Memory(bytes.length);
        pointer.write(0, bytes, 0, bytes.length);
        return pointer;
    }

    private SamColorImage createEmptySamColorImage(ImageSize imageSize) {
        SamColorImage targetSamColorImage = new SamColorImage();
        targetSamColorImage.width = imageSize.getWidth();
        targetSamColorImage.height = imageSize.getHeight();

        targetSamColorImage.imageArray = new Memory(4L * imageSize.getWidth() * imageSize.getHeight());

        return targetSamColorImage;
    }

    private SamColorImage createSamColorImageSafely(
            Pointer planeYPointer,
            Pointer planeUPointer,
            Pointer planeVPointer,
            ImageSize imageSize,
            int planeYRowStride,
            int planeUVRowStride,
            int planeUVPixelStride,
            ImageRotation rotation,
            boolean mirror,
            SamColorImage targetSamColorImage
    ) {
        try {
            // Width and height go to the adapter as the source dimensions, and mirror is sent as 1
            // for true and 0 for false.
            samCommonLibraryAdapter.samConvertImage_YUV_420_888(
                    planeYPointer,
                    planeUPointer,
                    planeVPointer,
                    imageSize.getWidth(),
                    imageSize.getHeight(),
                    planeYRowStride,
                    planeUVRowStride,
                    planeUVPixelStride,
                    rotation.getId(),
                    mirror ? 1 : 0,
                    targetSamColorImage
            );

            // Returns the same object that was passed in, now filled by the adapter.
            return targetSamColorImage;
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        }
    }
}
