package com.bribetra.sam.ocr.connector.image

import com.bribetra.sam.ocr.connector.jnawrapper.struct.SamColorImage
import com.sun.jna.Memory

/**
 * Creates an image for filling in with SAM library results.
 */
internal fun createTargetSamColorImage(width: Int, height: Int): SamColorImage =
    SamColorImage().apply {
        // Size math runs in Long so large images cannot overflow Int; 1920 x 1080 needs 8,294,400
        // bytes.
        this.width = width
        this.height = height
        // 4 bytes per pixel
        this.imageArray = Memory(width.toLong() * height * 4)
    }
