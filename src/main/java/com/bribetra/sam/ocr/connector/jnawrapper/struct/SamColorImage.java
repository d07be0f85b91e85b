package com.bribetra.sam.ocr.connector.jnawrapper.struct;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * Native image: width, height and RGBA pixels, 4 bytes a pixel, rows top to bottom. Passed by
 * reference, so JNA reads back the width and height that native code writes.
 */
@Structure.FieldOrder({"width", "height", "imageArray"})
public class SamColorImage extends Structure {
    public int width;
    public int height;
    public Pointer imageArray;
}
